/*
 * Binds ListItem objects to rows of a given layout for a ListView. Each row's name, details and
 * icon are written into the views with the fixed IDs, when the row layout has them.
 */
package com.tm.saveme999.polis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListItemAdapter extends ArrayAdapter<ListItem> {
    
    private ArrayList<ListItem> objects;
    /**
     * The layout that getView inflates for each row. It must contain the views that getView looks
     * up by ID.
     */
    private int listItemResourceID;
    
    public ListItemAdapter(Context context, int textViewResourceId, ArrayList<ListItem> objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        this.listItemResourceID=textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is, and a new one is inflated only when none is
            // given. A null item returns the view untouched, so a recycled view keeps its previous
            // row's content.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(listItemResourceID, null);
            }
            ListItem i = objects.get(position);
            if (i != null) {
                    TextView textName = (TextView) v.findViewById(R.id.textViewItemName);
                    TextView textDescription = (TextView) v.findViewById(R.id.textViewItemDesc);
                    ImageView img = (ImageView) v.findViewById(R.id.imageItemIcon);
                    // Each view is checked for null, so row layouts without a name, description or
                    // icon still work.
                    if(textName != null) {
                          textName.setText(i.getName());                            
                    }
                    if(textDescription != null) {
                          textDescription.setText(i.getDetails());
                    }
                    if (img != null){
                    	img.setImageResource(i.getImgRes());
                    }
            }
            return v;
    }

}
