/*
 * Shows the details of one agency passed in by the launching intent: its name, address, phone
 * number and a logo chosen from its agency type. onCreate fills the labels from intent extras and
 * adds a press effect to the layout's image buttons. showAgencyOnMap and addAgencyToAddressBook
 * take a View so they can serve as click handlers. showAgencyOnMap reads coordinates straight from
 * the intent, while addAgencyToAddressBook copies the text already shown in the labels, so it
 * depends on onCreate having filled them.
 */
package com.tm.saveme999.polis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class ActivityAgencyDetail extends Activity {
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.agency_description);
	    
	    ViewGroup currentView=(ViewGroup)findViewById(R.id.layoutAgencyDesc);
	    // Only direct children of layoutAgencyDesc get the press effect; the root must be a
	    // ViewGroup for this cast.
	    for (int i=0;i<currentView.getChildCount();i++){
	    	View nextChild=currentView.getChildAt(i);
	    	if (nextChild instanceof ImageButton){
	    		setImageButtonEffect(nextChild);
	    	}
	    }

	    Intent intent=getIntent();
	    TextView addressLabel=(TextView)findViewById(R.id.textViewAddressValue);
	    addressLabel.setText(intent.getStringExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_ADDRESS)); 
	    
		TextView phoneLabel=(TextView)findViewById(R.id.textViewTelephone);
		String phoneNumber=intent.getStringExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_PHONE);
		phoneLabel.setText(phoneNumber);
		// spell out the digits one by one for screen readers
		String spokenPhoneNumber="";
		// Each character is appended after a space, starting from an empty string. For example,
		// "999" becomes " 9 9 9", which makes a screen reader speak the digits one at a time
		// instead of as one number.
		for (int i=0;i<phoneNumber.length();i++){
			spokenPhoneNumber=String.format("%s %s", spokenPhoneNumber,phoneNumber.charAt(i));
		}
		phoneLabel.setContentDescription(spokenPhoneNumber); 

	    TextView nameLabel=(TextView)findViewById(R.id.textViewAgencyDetailName);
	    nameLabel.setText(intent.getStringExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_NAME)); 
	    
	    int agencyLogoID;
	    // A missing type extra reads as 0. Any value that matches none of the five listed
	    // constants falls to the default logo.
	    int agencyPos=intent.getIntExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_TYPE, 0);
	    switch (agencyPos){
	    case UiUtil.AGENCY_TYPE_JBPM: agencyLogoID=R.drawable.jbpm_big; break;
	    case UiUtil.AGENCY_TYPE_KKM: agencyLogoID=R.drawable.kkm_big; break;
	    case UiUtil.AGENCY_TYPE_JPAM: agencyLogoID=R.drawable.jpam_big; break;
	    case UiUtil.AGENCY_TYPE_APMM: agencyLogoID=R.drawable.apmm_big; break;
	    case UiUtil.AGENCY_TYPE_MAB: agencyLogoID=R.drawable.mab_big; break;
	    default: agencyLogoID=R.drawable.pdrm_big; break;
	    }
	    
	    ImageView agencyLogo =(ImageView)findViewById(R.id.imageAgencyDetailIcon);
	    agencyLogo.setImageResource(agencyLogoID);
	}
	
	// darkens the button image while it is pressed
	public static void setImageButtonEffect(View button){
	    // The filter is set on the view's drawable, and the cast to ImageView holds because
	    // ImageButton extends ImageView. onTouch returns false, so the event still reaches the
	    // button's normal click handling. CANCEL clears the filter as UP does, so the tint does
	    // not stay on when the gesture is taken away from the button.
	    button.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            switch(event.getAction()){
	                case MotionEvent.ACTION_DOWN:{
	                    ((ImageView) v).getDrawable().setColorFilter(0xB5220000, PorterDuff.Mode.SRC_ATOP);
	                    v.invalidate();
	                    break;}
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_UP:{
	                    ((ImageView) v).getDrawable().clearColorFilter();
	                    v.invalidate();
	                    break;}
	            }
	            return false;
	        }
	    });
	}    
	
	public void showAgencyOnMap(View view){
	    Intent intent=getIntent();
        // Both points come from double extras, and a missing extra becomes 0. Locale.US keeps a
        // dot as the decimal separator, and %4.4f gives four decimals, so 3.13901 is written as
        // "3.1390". The resulting maps directions URL is opened with ACTION_VIEW.
        String urlString=String.format(Locale.US, "http://maps.google.com/maps?saddr=%4.4f,%4.4f&daddr=%4.4f,%4.4f", intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_SELECTED_MY_LAT, 0), intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_SELECTED_MY_LONG, 0), intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_LAT, 0), intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_LONG, 0));
        Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        startActivity(browserIntent);
	}
	public void addAgencyToAddressBook(View view){
		TextView nameLabel=(TextView)findViewById(R.id.textViewAgencyDetailName);
		TextView phoneLabel=(TextView)findViewById(R.id.textViewTelephone);
		TextView addressLabel=(TextView)findViewById(R.id.textViewAddressValue);

		// ACTION_INSERT on the RawContacts URI opens the contacts app's new-contact screen,
		// prefilled with the label texts as name, phone and postal address. The user still
		// confirms the save there.
		Intent addContactIntent =new Intent(Intent.ACTION_INSERT, ContactsContract.RawContacts.CONTENT_URI);
		addContactIntent .putExtra(ContactsContract.Intents.Insert.NAME, nameLabel.getText());
		addContactIntent .putExtra(ContactsContract.Intents.Insert.PHONE, phoneLabel.getText());
		addContactIntent .putExtra(ContactsContract.Intents.Insert.POSTAL, addressLabel.getText());

		startActivity(addContactIntent);
	}

}
