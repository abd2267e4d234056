/*
 * Builds the side-menu rows from ConstantsNew.allOptions and allOptionsIds. Each row holds a
 * selected button and an unselected button, and only one of them is visible, depending on whether
 * the row id equals currentOption. Tapping an unselected button starts the login screen for that
 * option with CLEAR_TOP, then finishes the host activity. The ids "1", "2" and "3" go to fixed
 * screens, and any other id goes to the generic login with the id as an extra.
 */
package com.peltelin.GinasioRM.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.peltelin.GinasioRM.OnVirtualGymGenericLoginActivity;
import com.peltelin.GinasioRM.OnVirtualGymPTSessionLogin;
import com.peltelin.GinasioRM.R;
import com.peltelin.GinasioRM.VirtualGymLoginActivity;
import com.peltelin.GinasioRM.VirtualGymLoginClassActivity;

public class CustomMenuAdapter extends BaseAdapter {

	private LayoutInflater layoutinflater;
	private Context context;
	/**
	 * The id of the option the host screen shows, compared as a string with each row id.
	 */
	private String currentOption;
	private Activity activity;
	private Boolean otherOption = false;

	public CustomMenuAdapter(Activity activity, Context context, String currentOption)
	{
		this.currentOption=currentOption;
		this.context = context;
		this.activity=activity;
		layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CustomMenuAdapter(Activity activity, Context context, String currentOption, Boolean otherOption)
	{
		this.currentOption=currentOption;
		this.context = context;
		this.activity=activity;
		this.otherOption = otherOption;
		layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count is read live from the static list, so ConstantsNew.configSideMenu or other
		// code must fill it before the adapter is set.
		return ConstantsNew.allOptions.size();
	}

	@Override
	public Object getItem(int i) {
		return ConstantsNew.allOptions.get(i);

	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View view;
		ViewHolder viewHolder;

		// allOptionsIds must be at least as long as allOptions, or this lookup throws for the last
		// rows.
		final String optionId = ConstantsNew.allOptionsIds.get(position);
		final String option = ConstantsNew.allOptions.get(position);



		// A new row caches its two buttons in a ViewHolder tag, and recycled rows reuse it without
		// findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = layoutinflater.inflate(R.layout.list_menu_item, parent, false);
			viewHolder.buttonSelected = (Button) view.findViewById(R.id.buttonSelected);
			viewHolder.buttonUnSelected = (Button) view.findViewById(R.id.buttonUnSelected);

			view.setTag(viewHolder);

		} else {
			view = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.buttonSelected.setText(option);
		viewHolder.buttonUnSelected.setText(option);


		// Only the unselected button gets a listener below, so the highlighted current option does
		// not react to taps.
		if(optionId.equals(currentOption)){
			viewHolder.buttonSelected.setVisibility(View.VISIBLE);
			viewHolder.buttonUnSelected.setVisibility(View.GONE);
		}else{
			viewHolder.buttonSelected.setVisibility(View.GONE);
			viewHolder.buttonUnSelected.setVisibility(View.VISIBLE);
		}

		viewHolder.buttonUnSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(optionId.equals(currentOption))
				currentChoosed();

				//Se currentOption for diferente de option, entao a aplicação inicia a opção choosed e killS a atual
				else if(optionId.equals("1"))
					//option Plano de Treino
					startLoginActivity();
				else if(optionId.equals("2"))
					//option Reserva de Aulas
					startChooseClasses();
				else if(optionId.equals("3"))
					//option Sessões de PT
					startChoosePT();
				else
					//Caso seja outro método genérico
					startChooseOtherOption(optionId);

				activity.finish();

			}
		});
		return view;
	}

	private void startChooseOtherOption(String optionId){

		Intent generic = new Intent(context, OnVirtualGymGenericLoginActivity.class);
		generic.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The generic login receives the raw id string, for example "7", under "currentModeId".
		generic.putExtra("currentModeId", optionId);

		activity.startActivity(generic);
		activity.finish();

	}

	private void currentChoosed(){

	}

	private void startChooseClasses(){
		Intent classes = new Intent(context, VirtualGymLoginClassActivity.class);
		classes.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		activity.startActivity(classes);
		activity.finish();

	}

	private void startChoosePT(){
		Intent pt = new Intent(context, OnVirtualGymPTSessionLogin.class);
		pt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


		activity.startActivity(pt);
		activity.finish();
	}

	private void startLoginActivity(){
		Intent login = new Intent(context, VirtualGymLoginActivity.class);
		login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(login);
		activity.finish();
	}

	static class ViewHolder {
		Button buttonSelected;
		Button buttonUnSelected;
	}
	
}
