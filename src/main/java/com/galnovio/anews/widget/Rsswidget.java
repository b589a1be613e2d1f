package com.galnovio.anews.widget;

import android.appwidget.AppWidgetProvider;

public class Rsswidget extends AppWidgetProvider {
}
