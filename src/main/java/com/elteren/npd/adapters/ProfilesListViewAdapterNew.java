package com.elteren.npd.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.activities.ProfilesNewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Each row lists the contacts a profile applies to, or a for-all-contacts label, together with the
 * profile value.
 */
public class ProfilesListViewAdapterNew extends BaseAdapter 
{
	 
	private ProfilesNewActivity activity;
	private ArrayList<HashMap<String, String>> arrayList;
	private static LayoutInflater inflater=null;
	private String TAG=this.getClass().getSimpleName();
	/**
	 * Holds the current entry only during one getView call. The finally block clears it
	 * afterwards.
	 */
	private HashMap<String, String> innerHashMap;

    public ProfilesListViewAdapterNew(ProfilesNewActivity profilesActivity,ArrayList<HashMap<String, String>> arrayList)
    {
    	this.activity=profilesActivity;
        this.arrayList=arrayList;  
    
        /** LayoutInflater used to instantiate the list item layout XML into its View objects **/
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
	public int getCount() 
    {
    	return arrayList.size();  
    }

	public Object getItem(int position) 
	{
		return position;
    }

	public long getItemId(int position) 
    {
		return position;  
    }
   
	public View getView(int position, View convertView, ViewGroup parent)
    {
		Log.d(TAG,"#### list iteration");
		
		/** declaring and initialising a view ID and assigning it to the convertView , depending upon 
    	 * the various parameters of profile info and status of a contact 
    	  ***/
    	View vi=convertView;   
		
		ArrayList<String> contact_msisdns_arrayList=new ArrayList<String>();
		
		String number;
		StringBuilder namePlusMsisdn = new StringBuilder();
		StringBuilder namesOnly = new StringBuilder();
		String name_separator=" : ",new_line="\n";
		
		/** inflating the list item view if it is not already done  **/
		if(convertView==null)
        {
	         // Inflated only when no recycled row is supplied.
	         vi = inflater.inflate(R.layout.activity_new_profiles_list_item, null);
        }
		
      		
        try
        {
		   // fetch the hashmap for individual contact corresponding to a particular position in the list
		    
        	innerHashMap=arrayList.get(position);
        	
        	Log.d(TAG,"###### position "+position);
        	Log.d(TAG,"###### innerHashMap "+innerHashMap);
        	
        	/** only if number(s) exists we take the approach of converting the single string containing
        	 * all contact numbers for that profile into an array list for making use of the string building methods
        	 ***/
        	
        	number=innerHashMap.get("number");
        	if(number!=null)
        	{
        		// "number" holds msisdns separated by "|", which split treats as a regex and so
        		// must be escaped. For example, "111|222" gives ["111","222"].
        		contact_msisdns_arrayList=new ArrayList<String>(Arrays.asList(number.split("\\|")));
        	
            	for(int i=0;i<contact_msisdns_arrayList.size();i++)
    			{
    				// A null or empty display name falls back to the number itself. For example,
    				// 111 named A and 222 unknown gives "A , 222".
    				String name=activity.profileOperationsNew.FetchDisplayNameViaPhoneNumber(contact_msisdns_arrayList.get(i),activity);
    
    				if(name!=null && !"".equals(name))
    				{
    					namePlusMsisdn=namePlusMsisdn.append(name).append(name_separator).append(contact_msisdns_arrayList.get(i)).append(new_line);
    					if(namesOnly.length()==0)
    					{
    						namesOnly=namesOnly.append(name);
    					}
    					else
    					{
    						namesOnly=namesOnly.append(" , ").append(name);
    					}
    									
    				}
    				else
    				{
    					namePlusMsisdn=namePlusMsisdn.append(contact_msisdns_arrayList.get(i)).append(new_line);
    					if(namesOnly.length()==0)
    					{
    						namesOnly=namesOnly.append(contact_msisdns_arrayList.get(i));
    					}
    					else
    					{
    						namesOnly=namesOnly.append(" , ").append(contact_msisdns_arrayList.get(i));
    					}
    				}
    			}
        	
            	contact_msisdns_arrayList=null;
        	}
        	
        	String profileValueName=innerHashMap.get("value");

        	// A profile with no numbers applies to all contacts, so the forAllContacts text is
        	// shown in place of names.
        	if(number==null)
        	{
        		namePlusMsisdn = namePlusMsisdn.append(activity.getResources().getString(R.string.forAllContacts));
        		namesOnly=namePlusMsisdn;
        	}
	        	
	        // displaying the contact names of the profile
	        TextView contact_number = (TextView)vi.findViewById(R.id.ProfilesListName); 
	        contact_number.setText(""+namesOnly);
	        
	        // displaying the profile value
	        TextView profileInfoValue = (TextView)vi.findViewById(R.id.ProfilesListProfile);
	        profileInfoValue.setText(profileValueName);   
	   				
        }
        catch(Exception ex) { Log.d(TAG,""+ex); }
    	finally
    	{
    		/** releasing the reference to the current list entry **/
    		innerHashMap=null;
    	}
    	
    	/** returning the view **/
    	return vi;
    }	   
}
