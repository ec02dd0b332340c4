/*
 * Main menu screen of the app. Each button handler either checks connectivity and opens one of the
 * two message-list activities, or builds a page address and hands it to WebViewDialogActivity
 * under the "URL" extra. Handlers for personal pages read the phone number stored under "telefon"
 * in default shared preferences and append it Base64-encoded as the s parameter. On every resume
 * the activity starts GetDades, which fetches pending authorisations, stores them under
 * "autoritzacions_new" and then switches that button's icon. It also sets the communications icon
 * from the "comunicat_new_arr" list that MyFirebaseMessagingService fills. The progress dialog
 * field is shared by the activity and GetDades.
 */
package com.sylavik.eoim;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuInici extends AppCompatActivity {
	/**
	 * Shared with GetDades, which replaces it on each load; it lives on the activity so onDestroy
	 * can close whichever dialog is still showing.
	 */
	ProgressDialog pDialog;
	/**
	 * Set by a first back press and cleared 3 seconds later; a second press while it is true
	 * leaves for the home screen.
	 */
	private Boolean exit = false;
	/**
	 * Request code matched in onRequestPermissionsResult; results with any other code go to the
	 * superclass.
	 */
	private static final int PERMISSIONS_REQUEST_ACCESS_POST_NOTIFICATIONS = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
		// request.
		if (Build.VERSION.SDK_INT >= 33) {
			getNotificationsPermission();
		}
		setContentView(R.layout.menu);
	}

	/**
	 * Opens the communications list only when isOnline reports a network; otherwise it shows an
	 * error alert and stays on the menu.
	 */
	public void MostraComunicats(View view){
		
        if (isOnline() == false){
		    AlertDialog alertDialog = new AlertDialog.Builder(MenuInici.this).create();
	        alertDialog.setTitle(getString(R.string.err_internet));
	        alertDialog.setMessage(getString(R.string.err_activainternet));
	
	        // The empty listener is enough, because an AlertDialog closes itself after any of its
	        // buttons is pressed.
	        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   }
	        	});
	        alertDialog.show();
		}else{
        startActivity(new Intent(this, AndroidXMLParsingActivity.class));
		}
        
	}

	/**
	 * Same offline check and alert as MostraComunicats, but the online case opens the tutor
	 * messages list.
	 */
	public void MostraMissatgeTutor(View view){
		if (isOnline() == false){
			AlertDialog alertDialog = new AlertDialog.Builder(MenuInici.this).create();
			alertDialog.setTitle(getString(R.string.err_internet));
			alertDialog.setMessage(getString(R.string.err_activainternet));

			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}else{
			startActivity(new Intent(this, AndroidXMLParsingActivityMessages.class));
		}

	}

      public void MostraAgenda(View view){
        //Es passa el valor en Base64
		SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String tel = sharedPreferences.getString("telefon", "");
		// Example: a stored number 123 becomes MTIz, and Base64.DEFAULT also ends its output with
		// a line break; that text is appended to the query as the s value.
		String codi = Base64.encodeToString(tel.getBytes(), Base64.DEFAULT);
		//abrimos a través del webview
		Intent intent = new Intent(this, WebViewDialogActivity.class);
		intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/agenda.php?so=a&s="+codi);
		startActivity(intent);
      }  

	  /**
	   * Same phone encoding as MostraAgenda, for the documents page; the full address is also
	   * written to the debug log.
	   */
	  public void MostraDocuments(View view){
        //Es passa el valor en Base64
		SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String tel = sharedPreferences.getString("telefon", "");
		String codi = Base64.encodeToString(tel.getBytes(), Base64.DEFAULT);
		Intent intent = new Intent(this, WebViewDialogActivity.class);
		intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/documents.php?s="+codi);
		Log.d("DEV","https://www.schoolportal.example/app_eoim/documents.php?s="+codi);
		startActivity(intent); 

      }  

	  /**
	   * Same as MostraDocuments but for the authorisations documents page, whose menu icon
	   * GetDades.onPostExecute chooses.
	   */
	  public void MostraAutoritzacions(View view){
        //Es passa el valor en Base64
		SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String tel = sharedPreferences.getString("telefon", "");
		String codi = Base64.encodeToString(tel.getBytes(), Base64.DEFAULT);
		Intent intent = new Intent(this, WebViewDialogActivity.class);
		intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/documents_autoritzacions.php?s="+codi);
		Log.d("DEV","https://www.schoolportal.example/app_eoim/documents_autoritzacions.php?s="+codi);
		startActivity(intent); 

      }  

		/**
		 * This handler and the four below open fixed information pages that differ only in the id
		 * parameter and send no phone code.
		 */
		public void MostraXarxes(View view) {

			Intent intent = new Intent(this, WebViewDialogActivity.class);
			intent.putExtra("URL", "http://www.schoolportal.example/app_eoim/infocaps_android.php?id=13282");
			startActivity(intent);
		}
      
      public void MostraWeb(View view){
    	  
		Intent intent = new Intent(this, WebViewDialogActivity.class);
		intent.putExtra("URL", "http://www.schoolportal.example/app_eoim/infocaps_android.php?id=10774");
		startActivity(intent);
    	  
      }
      
      public void MostraSecretaria(View view){
    	  
 		Intent intent = new Intent(this, WebViewDialogActivity.class);
 		intent.putExtra("URL", "http://www.schoolportal.example/app_eoim/infocaps_android.php?id=10775");
 		startActivity(intent);
    	  
      }
      
      public void MostraIntranet(View view){
    	  
		Intent intent = new Intent(this, WebViewDialogActivity.class);
		intent.putExtra("URL", "http://www.schoolportal.example/app_eoim/infocaps_android.php?id=10776");
		startActivity(intent);            
    	  
      }
      
      public void MostraInfo(View view){
    	  
		Intent intent = new Intent(this, WebViewDialogActivity.class);
		intent.putExtra("URL", "http://www.schoolportal.example/app_eoim/infocaps_android.php?id=10777");
		startActivity(intent);            
  	  
      }
      
      /**
       * The students page receives the same Base64 phone parameter as the agenda.
       */
      public void MostraAlumnes(View view){
          
  		//Es passa el valor en Base64
  		SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  		String tel = sharedPreferences.getString("telefon", "");
  		String codi = Base64.encodeToString(tel.getBytes(), Base64.DEFAULT);
		Intent intent = new Intent(this, WebViewDialogActivity.class);
		intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/alumnes.php?s="+codi);
		startActivity(intent);  	    	  
      } 

      /**
       * The centre, news and AFA pages pick their content with the p parameter and, like the fixed
       * information pages, send no phone code.
       */
      public void MostraCentre(View view){
    	  
	      Intent intent = new Intent(this, WebViewDialogActivity.class);
          intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/infocaps_android.php?so=a&p=escola");

          startActivity(intent);         
    	
      }

      public void MostraNoticies(View view){
    	  
	      Intent intent = new Intent(this, WebViewDialogActivity.class);
          intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/infocaps_android.php?so=a&p=noticies");

          startActivity(intent);         
    	
      }

      public void MostraAFA(View view){

          Intent intent = new Intent(this, WebViewDialogActivity.class);
          intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/infocaps_android.php?so=a&p=afa");

          startActivity(intent);

      }
      
      public void MostraContacta(View view){
    	  
  		//Es passa el valor en Base64
 		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
   		// As in the handlers above, with no number stored tel is "".
   		String tel = sharedPreferences.getString("telefon", "");
  		
  		String codi = Base64.encodeToString(tel.getBytes(), Base64.DEFAULT);
		Intent intent = new Intent(this, WebViewDialogActivity.class);
		intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/contacta.php?s="+codi);
  		startActivity(intent);
            
    	  
      } 

	  /**
	   * Like MostraContacta, the teacher-access page and the payment menu below receive the
	   * encoded phone number as s.
	   */
	  public void MostraProfessorat(View view){

		  //Es passa el valor en Base64
		  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		  String tel = sharedPreferences.getString("telefon", "");

		  String codi = Base64.encodeToString(tel.getBytes(), Base64.DEFAULT);
		  Intent intent = new Intent(this, WebViewDialogActivity.class);
		  intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/acces_professorat.php?s="+codi);

		  startActivity(intent);



	  }

	  public void MostraTPV(View view){

          //Es passa el valor en Base64
          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          String tel = sharedPreferences.getString("telefon", "");

          String codi = Base64.encodeToString(tel.getBytes(), Base64.DEFAULT);
          Intent intent = new Intent(this, WebViewDialogActivity.class);
          intent.putExtra("URL", "https://www.schoolportal.example/app_eoim/payment_menu.php?s=" + codi);

          startActivity(intent);

	  }


      /**
       * Unlike MostraMissatgeTutor, this opens the tutor messages list without checking
       * connectivity first.
       */
      public void MostraTutor(View view){

          startActivity(new Intent(this, AndroidXMLParsingActivityMessages.class));
      }
      
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Dismissing here keeps a dialog shown by GetDades from outliving the activity window;
			// the null check covers a destroy before any load began.
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
		}
	   
	   @Override
	    public void onBackPressed() {
	        if (exit) {
				// Sends the home intent instead of calling finish, so this activity is left in
				// place behind the home screen.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
	        } else {
	            Toast.makeText(this, R.string.exit,
	                    Toast.LENGTH_SHORT).show();
	            exit = true;
	            // A Handler built with no looper uses the current thread's, the main thread here,
	            // so the reset runs on the UI thread after 3 * 1000 = 3000 ms. Example: presses 2
	            // s apart leave the app; presses 4 s apart show the toast again.
	            new Handler().postDelayed(new Runnable() {

	                @Override
	                public void run() {
	                    exit = false;
	                }
	            }, 3 * 1000);
	        }
	    } 

	/**
	 * Requests only when the permission is not yet granted; the answer arrives in
	 * onRequestPermissionsResult with request code 1.
	 */
	private void getNotificationsPermission() {
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},PERMISSIONS_REQUEST_ACCESS_POST_NOTIFICATIONS);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_ACCESS_POST_NOTIFICATIONS: {
				// A grant calls getNotificationsPermission again, which now finds the permission
				// held and requests nothing; a denial, or the empty result the system returns when
				// the request is interrupted, ends here.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getNotificationsPermission();
				}
			}
			// The break after the case block keeps a matched code from falling through into the
			// superclass call.
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
    public void onResume() {
		super.onResume();
        // A new GetDades runs on every resume, including the first after onCreate, so the
        // authorisations icon is refreshed each time the menu comes back to the foreground.
        new GetDades().execute();

		//Comprovar si hi ha missatges nous per l'escola (usu_PK 658)
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String comunicat_new_str = sharedPreferences.getString("comunicat_new_arr", "");
		ImageButton button = findViewById(R.id.img_comunicats);

		// Comprovar la actualització de comunicats
		try {
			// The communications icon shows as new when the JSON array text in "comunicat_new_arr"
			// holds CommonUtilities.USU_PK, as judged by JsonArrayUtils.existeixValor; the
			// messaging service adds entries to that array when a message carrying usu_PK arrives.
			if (JsonArrayUtils.existeixValor(comunicat_new_str, CommonUtilities.USU_PK)) {
				button.setImageResource(R.drawable.sec1_new);
			} else {
				button.setImageResource(R.drawable.sec1);
			}
		} catch (JSONException e) {
			// A stored array that cannot be parsed ends in an unchecked exception here, which
			// stops onResume instead of falling back to the plain icon.
			throw new RuntimeException(e);
		}

    }



	/**
	 * Counts a network that is connected or still connecting as online; getActiveNetworkInfo
	 * returns null when there is no default network, which gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Fetches the pending-authorisation data, stores it, then switches the authorisations button
	 * icon. pDialog is the outer field, so a new load first closes the dialog of one still running,
	 * and onDestroy closes the one left showing.
	 */
	private class GetDades extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A dialog left by an earlier run is closed before the field is replaced, so the field
			// holds the newest dialog.
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
			pDialog = new ProgressDialog(MenuInici.this);
			pDialog.setMessage(getString(R.string.cargando));
			// Not cancelable, so the menu stays blocked until onPostExecute or onDestroy closes
			// it.
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String telefon = sharedPreferences.getString("telefon", null);
			String registreId = sharedPreferences.getString("registration_id", "");

			// The request carries fixed id and key parameters, the stored phone number as s
			// without Base64 encoding, and, appended below as regid, the FCM token that
			// MyFirebaseMessagingService stores.
			String url = "https://www.schoolportal.example/app_comunicapp/getDades.php?key=YOUR_API_KEY&id=658&s="+telefon;
			int resquestMethod = 1;
				//Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();

				// making a request to url and getting response
			String jsonStr = sh.makeServiceCall(url+"&regid="+registreId, resquestMethod);

			Log.e("Crida Getdades: ",url);
			Log.e("Response: ", "> " + jsonStr);

			if (jsonStr != null) {
				try {
					JSONObject obj = new JSONObject(jsonStr);
					// Only the "autoritzacions_new" member is kept; getString coerces whatever
					// value is there, such as a JSON array, into its text form.
					String autoritzacions_arr = obj.getString("autoritzacions_new");

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = preferences.edit();

					editor.putString("autoritzacions_new", autoritzacions_arr);
					// commit finishes the write before doInBackground returns, so onPostExecute
					// reads back the value just fetched.
					editor.commit();
				} catch (JSONException e) {
					// On a parse error or a missing member, as with a null response, the
					// previously stored value stays in place and the icon reflects it.
					e.printStackTrace();
				}
			} else {
				Log.e("JSON Data", "Data error!");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String autoritzacions_new_arr = sharedPreferences.getString("autoritzacions_new", "");
			ImageButton button = findViewById(R.id.img_autoritzacions);

			// Any non-empty stored text selects the new icon, whether it was just fetched or left
			// from an earlier load.
			if (autoritzacions_new_arr != null && !autoritzacions_new_arr.isEmpty() ) {
				button.setImageResource(R.drawable.sec11_new);
			} else {
				button.setImageResource(R.drawable.sec11);
			}


			//close progress dialog
			if (pDialog.isShowing())
				pDialog.dismiss();
		}

	}
 
}
