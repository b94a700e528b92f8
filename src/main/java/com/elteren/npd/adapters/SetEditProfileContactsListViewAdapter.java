/*
 * Binds each phone number in the dialog's activity list to a row that shows the contact name and
 * number, with Edit and Delete controls. getView resets every row to display mode and gives it
 * fresh click listeners that hold that row's position, number and child views. Delete asks for
 * confirmation and then removes the number through the activity. Edit swaps the row into an edit
 * box, Ok validates the text and writes it back to the activity list, and Undo discards it. The
 * shared editBoxOpen flag links these listeners so that only one row is edited at a time.
 */
package com.elteren.npd.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.activities.EditProfileNewActivity;
import com.elteren.npd.dialogs.SetEditProfileContactsListViewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.ProfileOperationsNew;

/**
 * List adapter whose data lives in the activity reached through the dialog, so it never holds its
 * own copy of the numbers.
 */
public class SetEditProfileContactsListViewAdapter extends BaseAdapter{
	/**
	 * Log tag; it is the runtime simple name of this class.
	 */
	private String TAG = getClass().getSimpleName();
	private Activity activity;
	private LayoutInflater inflater = null;
	/**
	 * Gives access to the activity's number list and to selectedPosition and refreshDialog(),
	 * which the Delete and Ok listeners use after they change the list.
	 */
	SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog = null;
	/**
	 * Looks up contact display names for numbers, both when a row is bound and after an Ok.
	 */
	private ProfileOperationsNew profileOperations = new ProfileOperationsNew();
	/**
	 * Shared by every row, so at most one row can be in edit mode at a time. While it is true,
	 * Edit and Delete clicks on any row do nothing. Undo clears it in its finally block; Ok leaves
	 * it set while the edit box stays open (rejected input). A row in edit mode that is rebound
	 * by getView goes back to display mode and clears it too.
	 */
	private boolean editBoxOpen = false;
	
	/**
	 * The dialog must already hold its activity reference, because getCount and every listener
	 * read the list through it.
	 */
	public SetEditProfileContactsListViewAdapter(EditProfileNewActivity activity,SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog) {
		super();
		this.activity = activity;
		this.setEditProfileContactsListViewDialog = setEditProfileContactsListViewDialog;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Reads the list size on every call, so changes that activity methods make show up on the
		// next notifyDataSetChanged.
		return setEditProfileContactsListViewDialog.activity.contact_msisdns_arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index rather than the number; callers that need the number must read the
		// activity list themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the index, so ids move when an earlier number is deleted.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG,"#### list iteration");
		View vi = convertView;
		try 
		{
			// A new row is inflated only when there is no recycled view; otherwise the recycled
			// view is rebound in full below.
			if (convertView == null)
				vi = inflater.inflate(R.layout.dialog_new_setprofile_contact_numbers_list_item, null);

			try 
			{
				String number = setEditProfileContactsListViewDialog.activity.contact_msisdns_arrayList.get(position);
				String name = null;
				// A null result marks the number as unknown, and the row then shows the
				// unknown-number text in red instead of a green name.
				name =  profileOperations.FetchDisplayNameViaPhoneNumber(number, activity);

				LinearLayout textLayout,deleteLayout,okLayout,undoLayout,editTextLayout,editLayout;
				EditText editText;
				TextView contact_name,contact_number;

				textLayout = (LinearLayout) vi.findViewById(R.id.setProfileContactsItemLayout1);
				deleteLayout = (LinearLayout) vi.findViewById(R.id.setProfileContactsItemLayout3);
				editLayout = (LinearLayout) vi.findViewById(R.id.setProfileContactsItemLayout2);
				okLayout = (LinearLayout) vi.findViewById(R.id.setProfileContactsItemEditOK);
				undoLayout = (LinearLayout) vi.findViewById(R.id.setProfileContactsEditUndo);
				editTextLayout = (LinearLayout) vi.findViewById(R.id.setProfileContactsItemLayoutEdit);
				editText = (EditText) vi.findViewById(R.id.setProfileContactsItemLayoutEdit_editText);
				contact_name = (TextView) vi.findViewById(R.id.setProfileContactsItem_contactsName);
				contact_number = (TextView) vi.findViewById(R.id.setProfileContactsItem_contactsNumber);

				if (name != null) //Contact Name
				{
					contact_name.setText(name);
					contact_name.setTextColor(vi.getResources().getColor(R.color.greenColor));
				}
				else
				{
					contact_name.setText(vi.getResources().getString(R.string.unknownNumber));
					contact_name.setTextColor(vi.getResources().getColor(R.color.redColor));
				}
				contact_number.setText(number); // Contact Number

				// A recycled row may still be in edit mode for another number; that edit ends here.
				if (editTextLayout.getVisibility() == View.VISIBLE)
					editBoxOpen = false;
				// Display mode is forced on every bind so that a recycled row never keeps the edit
				// box, Ok or Undo of the row it showed before.
				editTextLayout.setVisibility(View.GONE);
				okLayout.setVisibility(View.GONE);
				undoLayout.setVisibility(View.GONE);
				editText.setText(null);
				textLayout.setVisibility(View.VISIBLE);
				deleteLayout.setVisibility(View.VISIBLE);
				editLayout.setVisibility(View.VISIBLE);

				
				// Even rows use the item-list drawable and odd rows the info drawable, so rows 0,
				// 2 and 4 share one look and rows 1 and 3 the other. Every part is set each time,
				// since a recycled view may come from a row of the other parity.
				if(position%2 ==0)	// ListView alternate background color
				{
					((LinearLayout) vi.findViewById(R.id.setProfileContactsFULL)).setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_btn_outer_layout_itemlist));
					textLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_btn_outer_layout_itemlist));
					deleteLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_btn_outer_layout_itemlist));
					editLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_btn_outer_layout_itemlist));
					okLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_btn_outer_layout_itemlist));
					undoLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_btn_outer_layout_itemlist));
					editTextLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_btn_outer_layout_itemlist));
				}
				else
				{
					((LinearLayout) vi.findViewById(R.id.setProfileContactsFULL)).setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_info_list_item_outer_layout));
					textLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_info_list_item_outer_layout));
					deleteLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_info_list_item_outer_layout));
					editLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_info_list_item_outer_layout));
					okLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_info_list_item_outer_layout));
					undoLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_info_list_item_outer_layout));
					editTextLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.xml_new_info_list_item_outer_layout));
				}

				/*** Delete a phone number ***/
				deleteLayout.setOnClickListener(new deleteNumberClickListener(position,number,setEditProfileContactsListViewDialog));
				
				/*** Edit a phone number ***/
				editLayout.setOnClickListener(new EditNumberClickListener(position,number,setEditProfileContactsListViewDialog,textLayout,deleteLayout,okLayout,undoLayout,editTextLayout,editText,editLayout));
				
				/*** Ok a phone number ***/
				okLayout.setOnClickListener(new OkNumberClickListener(position,number,setEditProfileContactsListViewDialog,textLayout,deleteLayout,okLayout,undoLayout,editTextLayout,editText,editLayout,contact_name));
				
				/*** Undo a phone number ***/
				undoLayout.setOnClickListener(new UndoEditClickListener(position,number,setEditProfileContactsListViewDialog,textLayout,deleteLayout,okLayout,undoLayout,editTextLayout,editText,editLayout));

			} 
			catch (Exception e) 
			{
				// Any failure while binding is logged, and the row is still returned as far as it
				// was bound, so the list keeps drawing.
				Log.d(TAG,""+ e);
			}
			// Listeners are replaced on every bind, so a recycled view never acts on the position
			// or number it showed before.
			return vi;
		} 
		catch (Throwable e) 
		{
			// Rethrows unchanged; only the inner catch handles exceptions.
			throw e;
		}

	}
	
	/**
	 * Handles the Delete control of one row, acting on the position and number captured when that
	 * row was bound.
	 */
	public class deleteNumberClickListener implements View.OnClickListener
	{
		int position = -1;
		String number = null;
		SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog = null;

		public deleteNumberClickListener(int position,String number,SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog)
		{
			this.position = position;
			this.number = number;
			this.setEditProfileContactsListViewDialog = setEditProfileContactsListViewDialog;
		}
		@Override
		public void onClick(View v) 
		{
			Log.d(TAG,"deleteNumberClickListener Clicked **********"+position);
			// While any row is in edit mode the click is ignored, so the list cannot shrink under
			// an open edit box.
			if(!editBoxOpen)	// To make sure edit-box is not open for editing purpose
			{
				AlertDialog alert = null;
				try{
					final AlertDialog.Builder builder=new AlertDialog.Builder(activity);
					builder.setMessage(activity.getResources().getString(R.string.deleteNumberConfirm))
					.setCancelable(true)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							// The number is removed by value through the activity, and the saved
							// position is then passed to the dialog as its selected position.
							setEditProfileContactsListViewDialog.activity.deleteFromList(number);
							setEditProfileContactsListViewDialog.selectedPosition = position;
							// With numbers left, only the rows are rebound; once the list is empty
							// the dialog refreshes itself instead.
							if(setEditProfileContactsListViewDialog.activity.contact_msisdns_arrayList.size()>0)
							{
								notifyDataSetChanged();
							}
							else
							{
								setEditProfileContactsListViewDialog.refreshDialog();
							}
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					}).setCancelable(false).setInverseBackgroundForced(true);
					alert = builder.create();
					alert.setCanceledOnTouchOutside(false);
					alert.show();							
				} catch(Exception e)
				{
					Log.d(TAG,""+e);
				}
			}
		}
	}
	
	/**
	 * Switches one row into edit mode, showing the edit box filled with that row's current number.
	 */
	public class EditNumberClickListener implements View.OnClickListener
	{
		int position = -1;
		String number = null;
		SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog = null;
		LinearLayout textLayout,deleteLayout,okLayout,undoLayout,editTextLayout,editLayout;
		EditText editText;
		public EditNumberClickListener(int position,String number,SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog, 
										LinearLayout textLayout, LinearLayout deleteLayout,
										LinearLayout okLayout, LinearLayout undoLayout,
										LinearLayout editTextLayout,EditText editText, LinearLayout editLayout
									  )
		{
			this.position = position;
			this.number = number;
			this.setEditProfileContactsListViewDialog = setEditProfileContactsListViewDialog;
			this.textLayout = textLayout;
			this.deleteLayout = deleteLayout;
			this.okLayout = okLayout;
			this.undoLayout = undoLayout;
			this.editTextLayout = editTextLayout;
			this.editText = editText;
			this.editLayout = editLayout;
		}
		@Override
		public void onClick(View v) 
		{
			Log.d(TAG,"EditNumberClickListener Clicked **********"+position);
			// The flag is set in the finally block below, so even a failed switch counts as an
			// open edit box until Ok or Undo clears it.
			if(!editBoxOpen)	// To avoid multiple edit boxes to get open at a same time
			{
				try{
					textLayout.setVisibility(View.GONE);
					deleteLayout.setVisibility(View.GONE);
					editLayout.setVisibility(View.GONE);

					editTextLayout.setVisibility(View.VISIBLE);
					okLayout.setVisibility(View.VISIBLE);
					undoLayout.setVisibility(View.VISIBLE);

					// The edit box starts with the bound number, so pressing Ok without typing
					// resubmits that number.
					editText.setText(number);
					editText.requestFocus();
				}catch(Exception e)
				{
					Log.d(TAG,""+e);
				}finally
				{
					editBoxOpen = true;
				}
			}
		}
	}
	
	/**
	 * Validates the edited text and, if it passes, writes it to the activity list at the row's
	 * position and returns the row to display mode.
	 */
	public class OkNumberClickListener implements View.OnClickListener
	{
		int position = -1;
		String number = null;
		SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog = null;
		LinearLayout textLayout,deleteLayout,okLayout,undoLayout,editTextLayout,editLayout;
		EditText editText;
		TextView contact_name;
		/**
		 * Holds the name found by the lookup after a successful Ok, or null if none was found.
		 */
		String name = null;

		public OkNumberClickListener(int position,String number,SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog, 
										LinearLayout textLayout, LinearLayout deleteLayout,
										LinearLayout okLayout, LinearLayout undoLayout,
										LinearLayout editTextLayout,EditText editText, LinearLayout editLayout,
										TextView contact_name
									  )
		{
			this.position = position;
			this.number = number;
			this.setEditProfileContactsListViewDialog = setEditProfileContactsListViewDialog;
			this.textLayout = textLayout;
			this.deleteLayout = deleteLayout;
			this.okLayout = okLayout;
			this.undoLayout = undoLayout;
			this.editTextLayout = editTextLayout;
			this.editText = editText;
			this.editLayout = editLayout;
			this.contact_name = contact_name;
		}
		@Override
		public void onClick(View v) 
		{
			Log.d(TAG,"OkNumberClickListener Clicked **********"+position);
			
			try
			{
				// The trimmed text must be non-empty, at least 9 characters and must not start
				// with '0', and then it must pass the activity's own check with true as the second
				// argument. For example, "0612345678" fails on its leading zero before the
				// activity is asked, while "612345678" reaches the activity check.
				if(editText.getText().toString() != null &&  !"".equals(editText.getText().toString().trim()) && editText.getText().toString().trim().length()>= 9 && (editText.getText().toString().trim().charAt(0) != '0' ) && setEditProfileContactsListViewDialog.activity.isNumericAndGreaterThanZeroAndMinimumMsisdnLengthAndNotOwnNumber(editText.getText().toString().trim(),true))
				{
					// The trimmed value replaces the entry at the captured position, so the number
					// keeps its place in the list.
					setEditProfileContactsListViewDialog.activity.updateToList(position,editText.getText().toString().trim());
					setEditProfileContactsListViewDialog.selectedPosition = position;
					editBoxOpen = false;
					// Updates only the name view of this row; notifyDataSetChanged below rebinds
					// every row from the list anyway.
					name =  profileOperations.FetchDisplayNameViaPhoneNumber(number, activity);
					if (name != null)
					{
						contact_name.setText(name);
						contact_name.setTextColor(activity.getResources().getColor(R.color.greenColor));
					}
					else
					{
						contact_name.setText(activity.getResources().getString(R.string.unknownNumber));
						contact_name.setTextColor(activity.getResources().getColor(R.color.redColor));
					}
					// Same restore to display mode as Undo and getView, done here only after the
					// value has been accepted.
					editTextLayout.setVisibility(View.GONE);
					okLayout.setVisibility(View.GONE);
					undoLayout.setVisibility(View.GONE);
					editText.setText(null);
					textLayout.setVisibility(View.VISIBLE);
					deleteLayout.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.VISIBLE);
					// Rebinding makes getView read the updated list, so the row shows the new
					// number and its name.
					notifyDataSetChanged();
				}
				else
				{
					// Rejected input only shows an error; the edit box stays open so the user can
					// correct the text or press Undo.
					GeneralOperationsNew generalOperationsNew = new GeneralOperationsNew();
					try
					{
						generalOperationsNew.showAlertWithoutButtons(activity,activity.getString(R.string.enterMsisdnDialog_editText_3_error));
					}
					catch(Exception e)
					{
						Log.d(TAG,""+e);
					}
				}
			}
			catch(Exception e)
			{
				Log.d(TAG,""+e);
			}
			finally
			{
				// The flag follows the edit box, so it becomes false after a successful Ok and
				// stays true after a rejection or any failure before the box was hidden.
				editBoxOpen = editTextLayout.getVisibility() == View.VISIBLE;
			}
		}
	}

	/**
	 * Leaves edit mode without changing the list; the row shows again the number it was bound
	 * with.
	 */
	public class UndoEditClickListener implements View.OnClickListener
	{
		int position = -1;
		String number = null;
		SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog = null;
		LinearLayout textLayout,deleteLayout,okLayout,undoLayout,editTextLayout,editLayout;
		EditText editText;
		public UndoEditClickListener(int position,String number,SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog, 
										LinearLayout textLayout, LinearLayout deleteLayout,
										LinearLayout okLayout, LinearLayout undoLayout,
										LinearLayout editTextLayout,EditText editText, LinearLayout editLayout
									  )
		{
			this.position = position;
			this.number = number;
			this.setEditProfileContactsListViewDialog = setEditProfileContactsListViewDialog;
			this.textLayout = textLayout;
			this.deleteLayout = deleteLayout;
			this.okLayout = okLayout;
			this.undoLayout = undoLayout;
			this.editTextLayout = editTextLayout;
			this.editText = editText;
			this.editLayout = editLayout;
		}

		@Override
		public void onClick(View v) 
		{
			Log.d(TAG,"deleteNumberClickListener Clicked **********"+position);
			
			try
			{
				// Mirrors the display-mode restore in getView so that Undo and rebinding leave a
				// row in the same state.
				editTextLayout.setVisibility(View.GONE);
				okLayout.setVisibility(View.GONE);
				undoLayout.setVisibility(View.GONE);
				editText.setText(null);
				textLayout.setVisibility(View.VISIBLE);
				deleteLayout.setVisibility(View.VISIBLE);
				editLayout.setVisibility(View.VISIBLE);
			}
			catch(Exception e)
			{
				Log.d(TAG,""+e);
			}
			finally
			{
				// Cleared in finally, so Edit and Delete work again even if restoring the views
				// failed.
				editBoxOpen = false;
			}
		}
	}


}
