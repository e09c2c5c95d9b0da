/*
 * Builds list rows that pair an item's text with an info button whose look depends on whether the
 * item, taken as an Act, has a description. getView inflates or recycles a row, fills in the text,
 * styles the button, and attaches a click listener that shows the description in a dialog titled
 * with the item's name.
 */
package nl.valratia.android.nscr.cit.arrayadapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.valratia.android.nscr.cit.Act;
import nl.valratia.android.nscr.cit.R;

public class ArrayAdapterImage<T> extends ArrayAdapter<T>{

	
	
	public ArrayAdapterImage(Context context, int resource,
			int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}
	public ArrayAdapterImage(Context context, int textViewResourceId,
			T[] objects) {
		super(context, textViewResourceId, objects);
	}
	public ArrayAdapterImage(Context context, int resource,
			ArrayList<T> mActs) {
		super(context, resource, mActs);
	}
	
	@Override
	public View getView(final int position,View convertView, ViewGroup parent)
	{
		// Reuses the recycled row when the list hands one in; otherwise it inflates the button
		// layout, so both paths must provide text1, InfoView1 and ImageView1.
		View row = convertView;
		if(row == null)
		{
			LayoutInflater infl = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = infl.inflate(R.layout.list_item_button, null,true);
		}
		TextView tx = (TextView) row.findViewById(android.R.id.text1);
		tx.setText(this.getItem(position).toString());
		
		View infobutton = row.findViewById(R.id.InfoView1);
		
		// Every item must be an Act with a non-null description, or the cast or the equals call
		// below throws.
		Act act = (Act)getItem(position);

		String text = act.getDescription();
		
		ImageView iv = (ImageView) infobutton.findViewById(R.id.ImageView1);
		
		// A non-empty description shows the image on the info background; an empty one hides the
		// image and paints the button white.
		if(!text.equals("")){
			infobutton.setBackgroundColor(getContext().getResources().getColor(R.color.infobackground));
			iv.setVisibility(View.VISIBLE);

		} else{
			iv.setVisibility(View.GONE);
			infobutton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		}
		
		infobutton.setOnClickListener(new View.OnClickListener(){

		
			@Override

			public void onClick(View v) {
					
				
				// The item is looked up again when clicked, so the dialog shows the adapter's
				// contents at click time; an empty description opens nothing.
				Act act = (Act)getItem(position);
				
				String text = act.getDescription();
				
				if(!text.equals("")){
					AlertDialog.Builder builder= new AlertDialog.Builder(getContext());
				
					builder.setMessage(text);
					builder.setNeutralButton("Annuleren", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int id){
							dialog.cancel();
						
						}
					});
					builder.setTitle(act.getName());
					AlertDialog alert = builder.create();
					
					
					alert.show();
				}
			}
		});
		return row;
		

		
	}
	
}
