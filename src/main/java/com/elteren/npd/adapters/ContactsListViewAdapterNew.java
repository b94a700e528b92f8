package com.elteren.npd.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.ContactsNewActivity;
import com.elteren.npd.operations.GeneralOperationsNew;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Binds a list of contacts, each a map of string fields, to rows showing name, profile info,
 * status, a new-video marker and a thumbnail. Tapping the call area dials the contact.
 */
public class ContactsListViewAdapterNew extends BaseAdapter 
{
	private ContactsNewActivity activity;
	private ArrayList<LinkedHashMap<String, String>> arrayList;
	private LayoutInflater inflater=null;
	private String TAG=this.getClass().getSimpleName();

    public ContactsListViewAdapterNew(ContactsNewActivity contactsActivity,ArrayList<LinkedHashMap<String, String>> arrayList)
    {
    	
    	this.activity=contactsActivity;
        // The caller's list is kept by reference, not copied.
        this.arrayList=arrayList;  
    
        /** LayoutInflater used to instantiate the list item layout XML into its View objects **/
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d(TAG,"@@@@@@@@ contructor");     
    }
    
    /**
     * returns the size of the arraylist set to the list view adapter
     **/
	public int getCount() 
    {
		Log.d(TAG,"@@@@@@@@ getCount "+arrayList.size());
    	return arrayList.size();  
    }

    /**
     * returns the position itself as the item
     **/
	public Object getItem(int position) 
	{
		Log.d(TAG,"@@@@@@@@ getItem "+position);
		// Returns the position as an Integer, not the contact map. Callers must index arrayList
		// themselves.
		return position;
    }

	/**
     * returns the position as the id of the item
     **/
    public long getItemId(int position) 
    {
    	Log.d(TAG,"@@@@@@@@ getItemId "+position);
		return position;  
    }
    
    /**
     * indicates that the item ids are not stable, since they are positions
     **/
    public boolean hasStableIds()
    {
    	return false;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
       	Log.d(TAG,"#### list iteration position "+position);
    	
    	/** declaring and initialising a view ID and assigning it to the convertView , depending upon 
    	 * the various parameters of profile info and status of a contact 
    	  ***/
    	View vi=convertView; 
    	/**declaring a general operation object for reading the default status preference **/
    	GeneralOperationsNew generalOperations=new GeneralOperationsNew();
        
        // A recycled row keeps its previous contact's values, so each text, colour, visibility and
        // image below is set on every branch.
        if(convertView==null)
        {
	        vi = inflater.inflate(R.layout.activity_new_contacts_list_item, null);
        }
	        
        // Any exception, such as a position outside the list, is logged and the row is returned
        // with whatever it last showed.
        try
        {
        	//declaring and initialising single hash map for storing contact information for single contact
		    HashMap<String, String> innerHashMap;
		
		    // fetch the hashmap for individual contact corresponding to a particular position in the list
		    
        	innerHashMap=arrayList.get(position);
	        
        	Log.d(TAG,"###### position "+position);
		    Log.d(TAG,"###### innerHashMap "+innerHashMap);
	      
		    //retrieve contact information corresponding to a particular contact from the list entry
		    
        	String contactId=innerHashMap.get("contact_id");   
        	String contact_name=innerHashMap.get("contact_name");   
        	String contact_msisdn=innerHashMap.get("msisdn");
        	String videoId=innerHashMap.get("video_id");
        	String deletePossible=innerHashMap.get("delete_possible");
        	String latestServerSideVideoId=innerHashMap.get("video_id_latest_server_side");
        	String videoFileName=innerHashMap.get("video_file_name");
        	String videoPath=innerHashMap.get("video_path");
        	String playPossible=innerHashMap.get("play_possible");
        	String download_possible=innerHashMap.get("download_possible");
        	String profileValue = innerHashMap.get("profile_info_value");
        	String statusValue = innerHashMap.get("status_value");
        	String status_duration=innerHashMap.get("status_duration_left");
        	String thumbnail_image_path=innerHashMap.get("thumbnail_image_path");
        	String fullImageId=innerHashMap.get("full_image_id");
        	String fullImagePath=innerHashMap.get("full_image_path");
          
        	// Name fallback rules: name null gives the msisdn (null if both are null), and name
        	// present with msisdn null gives "". For example, name null with msisdn "98" shows
        	// "98".
        	contact_name=(contact_name==null||contact_msisdn==null)?((contact_name==null)?contact_msisdn:""):contact_name;
	        	
	        // displaying contact name
	        TextView ContactListName = (TextView)vi.findViewById(R.id.ContactListName); 
	        ContactListName.setText(contact_name);
	        
	        LinearLayout callView=(LinearLayout)vi.findViewById(R.id.linear_callingView);
	        // A new listener is set on every bind so a recycled row dials the contact it currently
	        // shows.
	        callView.setOnClickListener(new View.OnClickListener() 
	        {
	        	
				@Override
				public void onClick(View v) 
				{
					call(position);
				}
			});
	        /** profile info updation **/
	        
	        TextView ContactListProfile = (TextView)vi.findViewById(R.id.ContactListProfile); 
			
			if(profileValue!=null)
			{
				ContactListProfile.setText(""+profileValue);
				ContactListProfile.setTextColor(activity.getResources().getColor(R.color.TextViewColor));
			}
			else
			{
				profileValue=activity.getResources().getString(R.string.noInfoFound1);
				ContactListProfile.setText(""+profileValue);
				ContactListProfile.setTextColor(activity.getResources().getColor(R.color.redColor));
			}
	        
	        /** updating status in the contact list **/
	        
	        TextView ContactListStatus = (TextView)vi.findViewById(R.id.ContactListStatus); 
			// "OFF" for status_feature overrides any stored status.
			if(innerHashMap.get("status_feature")!=null &&  innerHashMap.get("status_feature").equals("OFF") )
			{
				statusValue=activity.getResources().getString(R.string.noStatusFound1);
				
				ContactListStatus.setText(""+statusValue);
				ContactListStatus.setTextColor(activity.getResources().getColor(R.color.redColor));
			}
			else
			{
				// status_duration_left is an expiry time in epoch milliseconds, so a status is
				// shown only until then. It must be numeric whenever status_value is set,
				// otherwise parsing throws and the outer catch skips the rest of the row.
				if(statusValue!=null && (Long.parseLong(status_duration)-System.currentTimeMillis())>0)
				{
					ContactListStatus.setText(""+statusValue);
					ContactListStatus.setTextColor(activity.getResources().getColor(R.color.TextViewColor));
				}
				else
				{
					// An expired or missing status shows "Online" only while the default status
					// preference is on.
					if(generalOperations.getBooleanSharedPreferenceValue(activity.getApplicationContext(), "pref_is_default_status_feature_on"))
					{
						statusValue="Online";
						ContactListStatus.setText(""+statusValue);
						ContactListStatus.setTextColor(activity.getResources().getColor(R.color.TextViewColor));
					}
					else
					{
						statusValue=activity.getResources().getString(R.string.noStatusFound1);
						
						ContactListStatus.setText(""+statusValue);
						ContactListStatus.setTextColor(activity.getResources().getColor(R.color.redColor));
					}					
				}
			}
			
			
	        /** updating video notification and thumbnail in the contact list **/
	        
			TextView ContactListNewVideo=(TextView) vi.findViewById(R.id.ContactListNewVideo);
	        ImageView ContactsListPhoto=(ImageView)vi.findViewById(R.id.ContactsListPhoto);
	        
	        // Hidden only for exactly "0". A null or any other value shows the marker.
	        if("0".equals(download_possible))
	        {
	        	  ContactListNewVideo.setVisibility(View.GONE);
	        }
	        else
	        {
	        	ContactListNewVideo.setVisibility(View.VISIBLE);
			}
	        
	        /** setting thumbnail **/
	        
	        try
	        {
	        	String image_path_thumbnail=thumbnail_image_path;
		        if(image_path_thumbnail!=null && !"".equals(image_path_thumbnail))
		        {
		        	File file=new File(image_path_thumbnail);
					 
		        	// A stored path whose file is gone falls back to the default icon.
		        	if(file!=null && file.exists())
					{
		        		ContactsListPhoto.setImageURI(Uri.parse(image_path_thumbnail));
					}
					else
					{
						/** default contact icon background is fitted to thumbnail **/
						ContactsListPhoto.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_new_contact_single));
					}
			     
		        }
		        else
		        {
					/** default contact icon background is fitted to thumbnail **/
					ContactsListPhoto.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_new_contact_single));
		        }
	        }
	        catch(Exception ex)
	        { Log.d(TAG,""+ex); }
	   				
        }
        catch(Exception ex) 
        { Log.d(TAG,""+ex); }
        
    	return vi;
   }
    
    /**
     * ACTION_CALL places the call directly and needs call permission. A refusal is caught and only
     * logged.
     */
    public void call(int position)
    {
		Log.d(TAG,"CallThisNumber Clicked **********"+position);

		try
		{
			/**declaring and initialising single hash map for storing contact information for single contact**/
			
			HashMap<String, String> innerHashMap = arrayList.get(position);
				
			VyuCallApplication.getInstance().trackEvent("Call Contact", "true", "");		
			
				String number=innerHashMap.get("msisdn");
				
				Intent intent = new Intent(android.content.Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+number));
				activity.startActivity(intent);
			 
		}
		catch(Exception ex)
		{
			Log.d(TAG,""+ex);
		}	
	}
    
    /** for updating the arraylist and notifying the changes to listview adapter for updation**/
    public void refereshContacts(ArrayList<LinkedHashMap<String, String>> arrayList)
    {
    	// Replaces the list reference, and notifyDataSetChanged redraws the rows from it.
    	this.arrayList=arrayList;
    	
    	notifyDataSetChanged();
    }
    
}
