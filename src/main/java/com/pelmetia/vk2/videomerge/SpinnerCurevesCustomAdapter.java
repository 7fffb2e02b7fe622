/*
 * Supplies the rows of a curves-effect spinner, drawing each row from three parallel arrays
 * indexed by position: a title, a short description and a preview image. Both the closed view and
 * the drop-down rows go through getCustomView, which inflates row_spinner_curves on every call and
 * fills its text and image views. Positions past the image array fall back to the first image; the
 * title and description arrays have no such check, so positions must stay within their length.
 */
package com.pelmetia.vk2.videomerge;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SpinnerCurevesCustomAdapter extends ArrayAdapter<String>{

	/**
	 * Public and static so other code can read the titles; the entry at each index must match the
	 * same index in subs and arr_images.
	 */
	public static String[] strings = { "None", "Cross Process", "Darker", "Increase Contrast", "Lighter", "Linear Contrast", 
		"Medium Contrast", "Negative", "Strong Contrast", "Vintage", "Color Negative", "Matrix", 
		"Darken Midtones 1", "Darken Midtones 2", "Lighten Midtones 1", "Lighten Midtones 2", "Sepia"};
	String[] subs = { "No effect",
					  "Unnatural colors and high contrast",
					  "Darken the video a little",
					  "Add a little contrast",
					  "Add a little light",
					  "Add a little contrast to all tones",  
					  "Add a little contrast to medium tunes",
					  "Negate all tunes",
					  "Apply strong contrast to all tones",
					  "Apply brownish color",
					  "Negate all the colors",
					  "Apply grinish color",
					  "Darken the medium tunes a little",
					  "Darken the medium tunes stonger",
					  "Lighten the medium tunes a little",
					  "Lighten the medium tunes a stronger",
					  "Sepia filter"
					  };
	/**
	 * Preview drawables in the same order as the titles; index 0 is the image for "None".
	 */
	int[] arr_images = {
						R.drawable.c0,
						R.drawable.c_cross_process,
						R.drawable.c_darker,
						R.drawable.c_increase_contrast,
						R.drawable.c_lighter,
						R.drawable.c_linear_contrast,
						R.drawable.c_medium_contrast,
						R.drawable.c_negative,
						R.drawable.c_strong_contrast,
						R.drawable.c_vintage,
						R.drawable.c_color_negative,
						R.drawable.c_matrix,
						R.drawable.c_darken_midtones_1,
						R.drawable.c_darken_midtones_2,
						R.drawable.c_lighten_midtones_1,
						R.drawable.c_lighten_midtones_2,
						R.drawable.c_sepia
					   };
	
    private Context ctx;

    public SpinnerCurevesCustomAdapter(Context context, int textViewResourceId,
                             String[] objects) {
        super(context, textViewResourceId, objects);
        ctx = context;

    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt);
    }

    /**
     * Reads the row text from the arrays held here, not from the objects given to the constructor,
     * which only set the row count through ArrayAdapter.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View mySpinner=inflater.inflate(R.layout.row_spinner_curves, parent, false);
        TextView main_text= (TextView) mySpinner .findViewById(R.id.company);
        main_text.setText(strings[position]);
        
        TextView sub_text= (TextView) mySpinner .findViewById(R.id.sub);
        sub_text.setText(subs[position]);

        int imgPos = position;
        ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.image);
        // Any position beyond the last image uses index 0 instead of throwing
        // ArrayIndexOutOfBoundsException.
        if (position > arr_images.length -1) {
        	imgPos = 0;
        	Log.w("ffmpeg4android", "No image for this String, using default");
        }
        left_icon .setImageResource(arr_images[imgPos]);


        return mySpinner;
    }
}
