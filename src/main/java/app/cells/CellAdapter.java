/*
 * Supplies list rows from a String array: each row is an inflated cell layout whose TextView shows
 * the item at that position. The TextView is coloured pink when its position equals
 * MainActivity.selectedIndex and dark grey otherwise.
 */
package app.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elberio.elberio_morse.MainActivity;
import com.elberio.elberio_morse.R;

//-------------------------------------------------------------------------------------------------------------------------------------
public class CellAdapter extends ArrayAdapter<String>
//-------------------------------------------------------------------------------------------------------------------------------------
{
    /**
     * Same array handed to the superclass, which takes its count from it, so getView can index it
     * directly by position for every row the list asks for.
     */
    private String[] items;

    //-------------------------------------------------------------------------------------------------------------------------------------
    public CellAdapter(Context context, int textViewResourceId,   String[] objects)
    //-------------------------------------------------------------------------------------------------------------------------------------
    {
        super(context, textViewResourceId, objects);

        items = objects;
    }

    //-------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public int getCount() { return super.getCount();	}

    //-------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    //-------------------------------------------------------------------------------------------------------------------------------------
    {
        // A new cell is inflated on every call rather than reusing convertView, so each returned
        // row starts from the layout's defaults before its text and colour are set.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell = inflater.inflate(R.layout.cell, null);

        // The cell layout must contain a TextView with id textView; findViewById returns null
        // otherwise, and the setText below would throw.
        final TextView textView = cell.findViewById(R.id.textView);

        textView.setText(items[position]);

        // Highlight the currently selected cell
        String bgColour = MainActivity.selectedIndex == position ? "#FF4081" : "#333333";
        // A selectedIndex that matches no position, such as -1, leaves every cell grey. Colours
        // are set only here, so a changed highlight shows once the list redraws that cell.
        textView.setBackgroundColor(Color.parseColor(bgColour));

        return cell;
    }

}//CellAdapter
