package com.RalteZa.suarajangkrikmp3;

import android.app.Application;

/**
 * Stand-in for the push-message service's application base class. The push service is not
 * rebuilt here: this class only lets AndromoApplication start as a plain Application.
 */
public class AirBopApplication extends Application {
}
