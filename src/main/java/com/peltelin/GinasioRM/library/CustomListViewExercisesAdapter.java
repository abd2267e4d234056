/*
 * Binds exercise rows to a ListView from a list of ListViewItem objects. getView reuses the
 * recycled row view, or inflates one, and sets margins by screen density. It fills the image,
 * title and text fields, and hides each optional text field whose value is an empty string. Every
 * bound row plays an entry animation. Rows are read by position from the items list, so getItem
 * and getItemId return only fixed values.
 */
package com.peltelin.GinasioRM.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltelin.GinasioRM.R;
import com.peltelin.GinasioRM.VirtualGymListExercisesActivity;

import java.util.List;

/**
 * Adapter class extends with BaseAdapter
 * */
public class CustomListViewExercisesAdapter extends BaseAdapter {

    /**
     * The activity passed in, used for resources and for loading the row animation.
     */
    Context context;
    LayoutInflater inflater;
	/**
	 * The reference is the caller's list, so changes to it appear after the adapter is notified.
	 */
	List<VirtualGymListExercisesActivity.ListViewItem> items;

	private int lastPosition = -1;

	
	/**
	 * Instantiates a new custom adapter.
	 *
	 * @param activity the activity
	 * @param items the items
	 */
	public CustomListViewExercisesAdapter(Activity activity, List<VirtualGymListExercisesActivity.ListViewItem> items){
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = activity;

	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int i) {
		// Always returns null. Callers must read rows from items by position, not through
		// getItemAtPosition.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int i) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


        final VirtualGymListExercisesActivity.ListViewItem item = items.get(position);

        // The view is inflated with a null parent, so the root layout params in the XML are not
        // applied. The explicit params set below take their place.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_list_exercises, null);

        RelativeLayout itemRelativeLayoutExercises = (RelativeLayout) convertView.findViewById(R.id.itemRelativeLayoutExercises);

        ImageView itemImageViewExercise = (ImageView) convertView.findViewById(R.id.itemImageViewExercise);

        TextView itemTextViewTitle = (TextView) convertView.findViewById(R.id.itemTextViewTitle);

        TextView itemTextViewSubTitle = (TextView) convertView.findViewById(R.id.itemTextViewSubTitle);
        TextView itemTextViewSubFirst = (TextView) convertView.findViewById(R.id.itemTextViewSubFirst);
        TextView itemTextViewSubSecond = (TextView) convertView.findViewById(R.id.itemTextViewSubSecond);

        TextView itemTextViewObservacoes = (TextView) convertView.findViewById(R.id.itemTextViewObservacoes);

        TextView itemTextViewSequence = (TextView) convertView.findViewById(R.id.itemTextViewSequence);

        TextView itemTextViewTypePlan = (TextView) convertView.findViewById(R.id.itemTextViewTypePlan);



        RelativeLayout.LayoutParams rlp;
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        DisplayMetrics metrics = new DisplayMetrics();
        int density = context.getResources().getDisplayMetrics().densityDpi;

        // The margins are raw pixels chosen by exact density bucket: 20 for mdpi, 5 for ldpi and
        // 35 for any other value. A tvdpi screen at 213, for example, gets 35.
        if (density == DisplayMetrics.DENSITY_MEDIUM) {
            rlp.setMargins(20, 20, 20, 20);
        }
        else if(density == DisplayMetrics.DENSITY_LOW){
            rlp.setMargins(5, 5, 5, 5);
        }
        else {
            rlp.setMargins(35, 35, 35, 35);
        }


        itemRelativeLayoutExercises.setLayoutParams(rlp);

        itemRelativeLayoutExercises.setBackgroundColor(Color.TRANSPARENT);
        // setBackgroundColor has just installed a ColorDrawable, so getBackground is not null
        // here.
        itemRelativeLayoutExercises.getBackground().setAlpha(140);


        itemImageViewExercise.setImageBitmap(item.subPlanoTreino.getImageExercise());

        itemTextViewTitle.setText(item.title);


        // Each optional field must be set VISIBLE again when it has text, because a recycled view
        // may still be GONE from an earlier row. These fields must not be null, since equals is
        // called on them.
        if (item.maquina.equals(""))
            itemTextViewSubTitle.setVisibility(View.GONE);
        else {
            itemTextViewSubTitle.setVisibility(View.VISIBLE);
            itemTextViewSubTitle.setText(item.maquina);
        }

        if (item.camposLeft.equals(""))
            itemTextViewSubFirst.setVisibility(View.GONE);
        else {
            itemTextViewSubFirst.setVisibility(View.VISIBLE);
            itemTextViewSubFirst.setText(item.camposLeft);
        }
        if (item.camposRight.equals(""))
            itemTextViewSubSecond.setVisibility(View.GONE);
        else {
            itemTextViewSubSecond.setVisibility(View.VISIBLE);
            itemTextViewSubSecond.setText(item.camposRight);
        }
        if (item.observacoes.equals(""))
            itemTextViewObservacoes.setVisibility(View.GONE);
        else {
            itemTextViewObservacoes.setVisibility(View.VISIBLE);
            itemTextViewObservacoes.setText(item.observacoes);
        }

        itemTextViewSequence.setText(item.sequence);
        itemTextViewTypePlan.setText(item.typePlan);

        // The animation starts on every getView call, so rows scrolled back into view animate
        // again.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        convertView.startAnimation(animation);
        lastPosition = position;

		return convertView;
	}

}
