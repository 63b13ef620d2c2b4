// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library.listeners
// .OnRefreshListener): called when the user has pulled a layout down to refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
