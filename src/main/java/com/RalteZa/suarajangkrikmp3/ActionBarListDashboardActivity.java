/*
 * Abstract base that gives a DashboardActivity subclass list item click handling through
 * AdapterView.OnItemClickListener.
 */
package com.RalteZa.suarajangkrikmp3;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
