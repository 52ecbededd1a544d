/*
 * Lists every contact grouped under the first character of the name's pinyin spelling, with index
 * buttons that narrow the list to one character. onCreate reads all display names in name order,
 * makes repeats distinct, turns each into a pinyin key, sorts the keys, and draws headers and
 * rows. The maps tie each key to its display name and each display name to a contact id. Tapping a
 * row highlights it and opens ContactView with the contact id and name. The options menu shows or
 * hides the index buttons.
 */
package com.alvevel.android.skeleton;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvevel.android.main.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ContactList extends Activity {
	private Context context=null;
	/**
	 * Display names in query order, with "(n)" added to repeats.
	 */
	private Vector<String> namelist=null;
	/**
	 * Pinyin key to suffixed display name; keys stay unique because onCreate pads clashing ones
	 * with spaces.
	 */
	private Map<String,String> mnamelist=null;
	/**
	 * Suffixed display name to contact id; the suffix keeps repeated names from overwriting each
	 * other's id.
	 */
	private Map<String,Integer> midlist=null;
	/**
	 * Last tapped row, set back to white in onRestart.
	 */
	private TextView focustv=null;
	private LinearLayout list=null,listbutton=null;
	/**
	 * "*" means every group; otherwise it is the one first character whose rows are shown.
	 */
	private String queryChar="*";
	/**
	 * Sorted pinyin keys; rows, headers and index letters all come from them.
	 */
	private String pinyinnamelist[];
	private Vector<String> firstChars=null;
	private boolean isDisplay=true;
	private static final int DISPLAY=0,HIDE=1;
	
	private String changeToPinyin(char chineseCharacter){
		// Returns null for a character with no Chinese reading, which joins to an empty string; a
		// character with several readings yields all of them joined.
		String[] pinyinArray=PinyinHelper.toHanyuPinyinStringArray(chineseCharacter);
        return this.concatPinyinStringArray(pinyinArray);
	}
	
	private String concatPinyinStringArray(String[] pinyinArray)
    {
        StringBuffer pinyinStrBuf = new StringBuffer();

        // A null or empty array gives "", which onCreate treats as no reading and keeps the
        // original character.
        if ((null != pinyinArray) && (pinyinArray.length > 0))
        {
            for (int i = 0; i < pinyinArray.length; i++)
            {
                pinyinStrBuf.append(pinyinArray[i]);
            }
        }

        return pinyinStrBuf.toString();
    }
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,DISPLAY,0,getResources().getString(R.string.display));
		menu.add(0,HIDE,0,getResources().getString(R.string.hide));
	    return true;
	}
	
	/**
	 * DISPLAY shows the index buttons again and HIDE removes them. isDisplay prevents adding a
	 * second set of buttons.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()){
	     	case DISPLAY:
	     		if(isDisplay)return false;
	     		displayIndexList();
	     		isDisplay=true;
	     		break;
	     	case HIDE:
	     		listbutton.removeAllViews();
	     		isDisplay=false;
	     		break;
	     	default:
	     		break;
		}
		return true;
	}
	private void displayIndexList(){
		// firstChars begins with "*", so the first button brings back the full list.
		for(int i=0;i<firstChars.size();i++){
			Button bt=new Button(this);
			bt.setText(firstChars.get(i));
			bt.setTextSize(20);
		    bt.setWidth(bt.getHeight());
		    bt.setPadding(0, 0, 0, 0);
		    bt.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Button bt=(Button)v;
			     	// Tapping the character already shown does nothing; any other clears the list
			     	// and redraws it for that character.
			     	if(!queryChar.equals(bt.getText().toString())){
			     		list.removeAllViews();
			     		queryChar=bt.getText().toString();
			     		displayNameList();
			     	}
				}
		    });
		    listbutton.addView(bt);
		}		
	}
	
	private void displayNameList(){
		if(!queryChar.equals("*")){
			for(int i=0;i<pinyinnamelist.length;i++){
				// The keys are sorted, so one character's matches sit together; the header goes in
				// only before the first of them.
				if(queryChar.equals(pinyinnamelist[i].substring(0, 1))){
					if(i==0 || (i!=0 && !queryChar.equals(pinyinnamelist[i-1].substring(0, 1)))){
						addFirstCharViewToGroup(queryChar);
					}
				    addElementToGroup(pinyinnamelist[i]);
				}							    
			}
		}
		else { 
			// Same grouping as onCreate's first drawing, rebuilt when "*" is tapped.
			String firstchar="";
			for(int i=0;i<pinyinnamelist.length;i++){
				if(i==0 || !firstchar.equals(pinyinnamelist[i].substring(0, 1))){
 					firstchar=pinyinnamelist[i].substring(0, 1);
     				addFirstCharViewToGroup(firstchar);
				}
   			    addElementToGroup(pinyinnamelist[i]);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contact);
		this.context=this;
		TextView title=(TextView)findViewById(R.id.title);
		title.setText(getResources().getString(R.string.contact_list_title));
		list=(LinearLayout)findViewById(R.id.list);
		listbutton=(LinearLayout)findViewById(R.id.listbutton);
		
		ContentResolver resolver=this.getContentResolver();
        // Sorted by display name, which the repeat check below relies on.
        Cursor cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        namelist=new Vector<String>();
        midlist=new HashMap<String,Integer>();
        // The count starts at 1, so the second of a run of equal names becomes "Name(2)" and the
        // third "Name(3)". Names are compared only with the one just before them, which the
        // query's order by name makes enough.
        int count=1;
        String lastname="";
        /**
         * duplicate names in a row get a "(n)" suffix
         */
        while (cur.moveToNext()) {
    	    String currentname=cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    	    // A contact without a name is listed as "Unnamed", as its pinyin key reads.
    	    if(currentname==null) currentname="Unnamed";
    	    
    	    // The first row is never treated as a repeat.
    	    if(cur.isFirst()){
    	    	namelist.add(currentname);    	
      	    	midlist.put(currentname,cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID)));
    	    }
    	    else {
    	    	if(lastname.equals(currentname)){
        	    	count++;
    	    	    namelist.add(currentname+"("+count+")"); 
    	    	    midlist.put(currentname+"("+count+")",cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID)));
    	    	}
        	    else{
      	    		namelist.add(currentname);    	
      	    		midlist.put(currentname,cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID)));
      	    		count=1;
        	    }
    	    }
    	    lastname=currentname;  	    
        }
        cur.close();
        mnamelist=new HashMap<String,String>();
        pinyinnamelist=new String[namelist.size()];
        for(int i=0;i<namelist.size();i++){
        	String pinyinname="";
        	if(namelist.get(i)!=null){
        		for(int j=0;j<namelist.get(i).length();j++){
	            	// Each character is converted on its own: in 张伟 both become pinyin such as
	            	// zhang1, while in Li neither has a reading and the letters are kept as they
	            	// are.
	            	char chineseCharacter=namelist.get(i).charAt(j);
	      		    String str=changeToPinyin(chineseCharacter);
	      		    if(str!=null && !str.equals("")){
	      		    	pinyinname+=str;
	      		    }
	      		    else{
	              		pinyinname+=namelist.get(i).charAt(j);
	              	}
            	}
        	}            	
        	else pinyinname="Unnamed";
      		// Maps the pinyin key back to the suffixed display name. A later name with the same
      		// pinyin, such as 章伟 after 张伟, gets a trailing space, so each keeps a key of its own.
      		while(mnamelist.containsKey(pinyinname)) pinyinname+=" ";
      		pinyinnamelist[i]=pinyinname;
      		mnamelist.put(pinyinname, namelist.get(i));
        }
        // Plain lexicographic order: capital letters sort before lowercase ones.
        Arrays.sort(pinyinnamelist);
        /**
         * initial the index charNumbers
         */
        firstChars=new Vector<String>();
        // The "*" entry leads the index buttons and selects every group.
        firstChars.add("*");
	    String firstchar="";
        for(int i=0;i<pinyinnamelist.length;i++){	    	
            // A new header is added whenever the first character differs from that of the previous
            // key.
            if(i==0 || !firstchar.equals(pinyinnamelist[i].substring(0, 1))){
            	firstchar=pinyinnamelist[i].substring(0, 1);
            	firstChars.add(firstchar);
            	// Builds the same header view as addFirstCharViewToGroup.
            	LinearLayout l=new LinearLayout(this);
    		    l.setPadding(0, 10, 0, 0);
    		    TextView tv=new TextView(this);
    		    tv.setBackgroundColor(0xFF888888);
    		    tv.setTextSize(24);
    		    tv.setGravity(Gravity.CENTER_VERTICAL);
    		    tv.setTextColor(0XFFFFFFFF);
    		    tv.setText(firstchar);
    		    l.addView(tv,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    		    list.addView(l, LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
            }
            /**
             * add name to group.
             */
	    	addElementToGroup(pinyinnamelist[i]);
        }
        /**
         * display index list
         */
    	if(isDisplay){
    		displayIndexList();
    	}
        
	}
	
	private void addFirstCharViewToGroup(String firstChar){
		LinearLayout l=new LinearLayout(context);
	    l.setPadding(0, 10, 0, 0);
	    TextView tv=new TextView(context);
	    tv.setBackgroundColor(0xFF888888);
	    tv.setTextSize(24);
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    tv.setTextColor(0XFFFFFFFF);
	    tv.setText(firstChar);
	    l.addView(tv,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	    list.addView(l, LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	}
	
	private void addElementToGroup(String displayname){
	    LinearLayout llayout=new LinearLayout(this);
	    llayout.setPadding(0, 0, 0, 1);		    		    
	    ImageView ivt=new ImageView(this);
	    ivt.setImageResource(R.drawable.contact);
	    ivt.setBackgroundColor(0xFFFFFFFF);
	    llayout.addView(ivt,60,60);
	    
		TextView tvt=new TextView(this);
		tvt.setBackgroundColor(0xFFFFFFFF);
	    tvt.setTextSize(20);
	    tvt.setGravity(Gravity.CENTER_VERTICAL);
	    tvt.setTextColor(0xFF000000);
		// displayname is a pinyin key; mnamelist gives the suffixed name, and midlist its contact
		// id, which becomes the row's view id for the click handler.
		String dis_name=mnamelist.get(displayname);
		tvt.setId(midlist.get(dis_name));
		/**
		 * strip the "(n)" suffix added for duplicate names
		 */
     	Pattern pattern = Pattern.compile("[^(]*[(][2-9][)]");
	    Matcher matcher = pattern.matcher(dis_name);
	    // Matches only a single digit 2 to 9 with no "(" earlier in the name: "Li(3)" becomes
	    // "Li", while "Li(12)" keeps its suffix.
	    boolean b=matcher.matches();
	    if(b){
	    	dis_name=dis_name.subSequence(0, dis_name.lastIndexOf("(")).toString();
	    }
	    tvt.setText(dis_name);
	    tvt.setOnClickListener(new MyOnClickListener());
		llayout.addView(tvt,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		list.addView(llayout, LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);	
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// Turns the row tapped before ContactView opened back to white.
		if(focustv!=null)
			focustv.setBackgroundColor(0xFFFFFFFF);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	private class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			  TextView tv=(TextView)v;
			  // Green marks the tapped row until onRestart.
			  tv.setBackgroundColor(0xFF00FF00);
			  String dis_name=tv.getText().toString();    		  
	     	  focustv=tv;
		      // Only logs how many schedule rows exist.
		      forcount();
		      // Packs the contact id, taken from the view id, and the shown name without suffix
		      // into the data as id@@name.
		      Uri outURI = Uri.parse(""+tv.getId()+"@@"+dis_name);
		      Intent outData = new Intent(ContactList.this,ContactView.class);
		      outData.setData(outURI);
		      // The result only matters to a caller that started this activity for one;
		      // startActivity opens ContactView either way.
		      ContactList.this.setResult(RESULT_OK,outData);
		      ContactList.this.startActivity(outData);
		      Toast.makeText(context, tv.getText(), Toast.LENGTH_SHORT).show();
		  }
		
	     private void forcount(){
	    	  Cursor manager = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,"mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'", null, null);
	     	  Log.v("test", "number = "+manager.getCount());
	     	  manager.close();
	      }

	      private void fordelete(){
	          getContentResolver().delete(ContactsContract.Data.CONTENT_URI,"mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'", null);
	          Cursor manager = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'", null, null);
	     	  Log.v("test", "number = "+manager.getCount());
	      }
	}	
}
