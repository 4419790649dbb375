/*
 * List adapter whose items are grouped under headers. It reports how many headers there are and
 * how many items each holds, and it builds each header's view.
 */
package com.elrovel.customview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface GridNiceHeadersBaseAdapter extends ListAdapter {
   public int getCountForHeader(int header);

   public int getCountHeaders();

   public View getHeaderView(int position, View convertView, ViewGroup parent);
}
