/*
 * Abstract base that gives an AndromoActivity subclass list item click handling through
 * AdapterView.OnItemClickListener.
 */
package com.RalteZa.suarajangkrikmp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
