/*
 * Connects a Cordova web front end to native Android features for a trace-and-draw app. On
 * initialize it measures the screen and adds a hidden DrawView over the web view, sized by a pixel
 * ratio stored in SharedPreferences. execute dispatches on the action ("Page1" or "Page2") and
 * then on the first argument to sub-commands: listing folders, reading and writing text or Base64
 * files under external storage, launching the editor and search activities, and picking images
 * from the camera or gallery. Immediate commands reply at once. Asynchronous ones first send
 * NO_RESULT with keep-callback and finish later in doLoadProjectText, onActivityResult or the
 * permission callback. The shared fields callbackContext, responseText, selectedImagePath and
 * selectedImageName carry state between these calls.
 */
package com.Renvovia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.valberel.mterp.tracedrawbook.DrawView;
import com.valberel.mterp.tracedrawbook.R;
import com.valberel.mterp.tracedrawbook.pageEditor;
import com.valberel.mterp.tracedrawbook.pageSearch;
import com.valberel.mterp.tracedrawbook.utils.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomPlugin extends CordovaPlugin {
		/**
		 * Name of the private preference file that both initialize and the devPixRatio command
		 * read the "curPixRatio" float from.
		 */
		public static final String MyPREFERENCES = "traceDraws";
		SharedPreferences sharedpreferences;
	    /**
	     * Popup created by imageGridAlert; each call replaces the reference with a new window.
	     */
	    private PopupWindow mpopup;
	    /**
	     * Reassigned at the start of every execute call. Every deferred reply (file load, camera,
	     * gallery, search, permission errors) goes through this field, so a newer execute call
	     * before a result arrives redirects that reply to the newer caller.
	     */
	    public CallbackContext callbackContext;
	    
	    /**
	     * Raw display pixel sizes filled by updateDimen during initialize and used only to size
	     * the overlay.
	     */
	    int screenHeight, screenWidth;
	    /**
	     * File URI of the camera output, set in startCamera at the same time as the EXTRA_OUTPUT
	     * extra.
	     */
	    private Uri imageUri;
    	String dataFolderI = "/tracedrawbooks";
    	/**
    	 * Relative to the external storage root. doLoadTxt and SaveTxt resolve their project
    	 * folders under this path and reject any file that canonicalizes outside it.
    	 */
    	String dataFolder = "/tracedrawbooks/data";
    	/**
    	 * Passed to pageEditor as the "ProjectTempPath" extra, prefixed with the external storage
    	 * root.
    	 */
    	String tempFolder = "/tracedrawbooks/temp";
    	/**
    	 * Log tag used by restartApp's failure messages.
    	 */
    	private static final String TAG = "Trace Draw";
 

	          
	            Boolean backPressToExit = false;
	            String ParaVar1 = "", ParaVar2 = "";
	            String ParaVar3 = "";
	            String ProjectPagePath = "";
	            String pageCurName = "";
	            /**
	             * Filled on the UI thread by getPageDataFolderName from the hosting pageEditor
	             * before it is sent back.
	             */
	            public String curPagepathString = "";
	            /**
	             * Absolute path of the last image chosen by camera, gallery or search. It is set
	             * in createImageFile and onActivityResult and returned by getLoadTraceImage.
	             */
	            private String selectedImagePath = "";
	            /**
	             * File name used when the camera photo is moved into _tracePics. It is also
	             * overwritten by the search result name.
	             */
	            private String selectedImageName = "";
	            /**
	             * Shared reply buffer. Branches that reach a common success or error call without
	             * assigning it reply with whatever the previous command left in it.
	             */
	            String responseText = "";
	            /**
	             * Starts at 1.0 and is replaced only by a stored nonzero value. It scales the
	             * overlay's offsets, which are given in units that are multiplied by this ratio.
	             */
	            float curPixRatio =  1.0f;
	            
	            @Override
	            public void initialize(CordovaInterface cordova, CordovaWebView webView) {

	            	// Must run first, because the overlay size computed below depends on
	            	// screenWidth and screenHeight.
	            	updateDimen(cordova.getActivity());
	            	
	            	SharedPreferences sharedpreferences =  cordova.getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		            
	            	// A default of 0 stands for "nothing stored yet", so the 1.0 default survives
	            	// on first launch.
	            	if (sharedpreferences.getFloat("curPixRatio", 0) != 0){
		            	curPixRatio = sharedpreferences.getFloat("curPixRatio", 0);
		            } 
	            	if (curPixRatio == 0) {curPixRatio = 1f;}
	            	
	            	// Example: a 1080x1920 screen with ratio 3 gives 1080-6 = 1074 wide and
	            	// 1920-390 = 1530 high. The margins set below then place the overlay 3 pixels
	            	// from the left and 192 from the top.
	            	int paramWidth = (int) (screenWidth - (2*curPixRatio));
	            	int paramHeight = (int) (screenHeight - (130 * curPixRatio)); 
	            	// The cast assumes the web view's parent is a FrameLayout; any other parent
	            	// type would throw ClassCastException here.
	            	FrameLayout webViewContainer =  (FrameLayout) webView.getView().getParent();
	            
	                DrawView dView = new DrawView(webViewContainer.getContext());
	            
	                // The view draws once into a throwaway 5x5 bitmap before it is attached; the
	                // bitmap is not kept.
	                Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);                               
	                dView.draw(new Canvas(bitmap));
	                
	                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(paramWidth, paramHeight);
	                params.setMargins((int) (1*curPixRatio), (int) (64*curPixRatio), 0, 0);
	               
	                dView.setLayoutParams(params);
	            
	                // Gives the overlay the resource id draw_view so it can be found by that id
	                // once it is in the container.
	                dView.setId(R.id.draw_view);
	                webViewContainer.addView(dView);
	                
	                // The overlay is attached but hidden; nothing in this class makes it visible.
	                dView.setVisibility(View.GONE);
	            }
	            
			    private void updateDimen(Activity activity) {
			        DisplayMetrics displayMetrics = new DisplayMetrics();

			        // Fills the metrics from the activity's default display; the two pixel fields
			        // below keep those values until the next call.
			        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			        
			            screenHeight = displayMetrics.heightPixels;
			            
			            screenWidth = displayMetrics.widthPixels;
			    }
			    
			    private void doCreateOverlay(){
			    	
			    }
	    		 
	            @Override
	            public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

	            	// Stored before dispatch so the UI-thread runnables, activity results and
	            	// doLoadProjectText can reply later.
	            	this.callbackContext = callbackContext;
	            	
	            	if (action.equals("Page1")) { 
	                	
	                	try { 
	                		
	                		  // A missing first argument throws JSONException, which the catch
	                		  // below turns into an error carrying the current responseText.
	                		  ParaVar1 = args.getString(0);
	                		  
	                		// Persists a new device pixel ratio from argument 1 and offers a
	                		// restart so initialize can rebuild the overlay with it. No reply is
	                		// sent on the callback in this branch.
	                		if (args.getString(0).equals("devPixRatio")) {
	                			
	                			SharedPreferences sharedpreferences =  cordova.getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	    		            
	                			if (sharedpreferences.getFloat("curPixRatio", 0) != 0){
			            			curPixRatio = sharedpreferences.getFloat("curPixRatio", 0);
		            			}
	                			
	                			// Example: stored 2.0 with argument "3" writes 3.0 and shows the
	                			// dialog, while argument "2" changes nothing. With nothing stored,
	                			// the comparison is against the current field value.
	                			if (curPixRatio != Float.parseFloat(args.getString(1))){
	                				sharedpreferences =  cordova.getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		            				SharedPreferences.Editor editor = sharedpreferences.edit();
	                				editor.putFloat("curPixRatio", Float.parseFloat(args.getString(1)));
	                				// commit writes synchronously, so the new value is on disk
	                				// before restartApp kills the process.
	                				editor.commit();
	                				
	                				// Dialogs must be built on the UI thread, and Cordova does not
	                				// call execute on that thread.
	                				cordova.getActivity().runOnUiThread(new Runnable() {
	        		    				public void run() {
	        		  
			                				AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
			                				builder.setTitle("Application settings updated.");
				                				builder.setMessage("Click Ok to restart app!");
				                				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				                					@Override
				                					public void onClick(DialogInterface dialog, int which) {
				                						
				                                        Context ctx = cordova.getActivity().getApplicationContext();
				                                        responseText = ctx.getPackageName();
				                                        
				                                        // restartApp calls System.exit after scheduling the
				                                        // relaunch, so the dismiss below is reached only
				                                        // when restartApp fails and returns.
				                                        restartApp(ctx);
				                                        
				                                        dialog.dismiss();
				                					}
				                				});
				                						
				                				AlertDialog alert = builder.create();
			                					alert.show();
	        		  
	        		    					}
	        		    				});	
		                				
		                				
	                			}
	                			
	                			return true;
	                		};
	                		
	                		if (args.getString(0).equals("verifyExit")) {
	                			
	                			// The value is discarded, but reading it throws JSONException when
	                			// it is absent, so this command needs a second argument.
	                			args.getString(1);
	                			cordova.getActivity().runOnUiThread(new Runnable() {
	                				public void run() {
		        					   //create a new AlertDialog and show alert...
			                				AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
			                				builder.setTitle("Exit Application ?");
				                				builder.setMessage("Click yes to exit!");
				                				// Only "Yes" sends a reply. Choosing "No" dismisses
				                				// the dialog and leaves the JavaScript callback
				                				// without a result.
				                				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				                					@Override
				                					public void onClick(DialogInterface dialog, int which) {
				                						dialog.dismiss();
				                						callbackContext.success("Yes");
				                					}
				                				});
				                				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				                					@Override
				                					public void onClick(DialogInterface dialog, int which) {
				                						dialog.dismiss();
				                						
				                					}
				                				});
				                						
				                				AlertDialog alert = builder.create();
			                					alert.show();
	                					}
	                				});	 
		            					
		            					return true;
		            				}	
	                			
	                		// Creates the folder given as an absolute path in argument 1. mkdir
	                		// creates only the last path segment, so the parent must already
	                		// exist. The outcome reaches JavaScript through the shared success
	                		// call after the chain.
	                		if (args.getString(0).equals("doAddFolder")) {
	            					String projectFolder = args.getString(1);
		                           
		                            try {
		                                File dir = new File(projectFolder);
		                                
		                                if (!dir.exists()) {
		                                    if (dir.mkdir()){
		                                    	responseText = "success";
		                                    }else{
		                                    	responseText = "fail to create...";
		                                    }
		                                } else {
		                                	responseText = "success";
		                                }
		                            } catch (Exception e) {
		                                // On an exception responseText is not assigned, so the
		                                // reply repeats the previous command's text.
		                                Log.w(" filezz error.." + projectFolder, e.toString());
		                            }
	                			
	                		}else if (args.getString(0).equals("folderListAll")) {
	        					
	                			// Replies with comma-separated names of subdirectories only, for
	                			// example "A,B" for a folder holding directories A and B and a
	                			// file x. Their order is whatever listFiles gives.
	                			String projectFolder = args.getString(1);
	            				responseText = "";
			                        
			                        try {
			                        
			                            String name = "";
			                            
			                            File f = new File(projectFolder);
			                            
			                            // listFiles returns null when the path is not a readable
			                            // directory; the resulting exception is caught below and
			                            // the reply stays empty.
			                            for (File file : f.listFiles()) {
			                            	
			                            	if (file.isFile()) {
			                            		
			                            	} else if (file.isDirectory()) {
			                            		name = file.getName();
			                            		// The reference comparison holds for the first entry
			                            		// because responseText was just set to the interned
			                            		// "" literal; every append produces a new string.
			                            		if (responseText != "") {responseText += ",";}
			                            		responseText += name;
			                            	}
			                            }
			                            
			                            
			                        } catch (Exception e) {
			                            Log.w("creating file error.." + projectFolder, e.toString());
			                        }
			                        
			                		
		                			
		                			
		            		} else if (args.getString(0).equals("getDataFolderName")) {
		            			
		               			// Absolute data folder path, for example the external storage root
		               			// followed by "/tracedrawbooks/data".
		               			responseText = Environment.getExternalStorageDirectory() + dataFolder;
		               			
		                	} else if (args.getString(0).equals("doLoadPageCur")) {
             			 		
		               			// Opens pageEditor for the given project page. The two locals
		               			// shadow the fields, and only ProjectPagePath is copied back to
		               			// its field.
		               			final String ProjectPagePath = args.getString(1);
		               			final String pageCurName = args.getString(2);
		               			this.ProjectPagePath = ProjectPagePath;
		               			
		            					Context ctx = cordova.getActivity().getApplicationContext();
		            					Intent sendIntent = new Intent(ctx, pageEditor.class);
		            					
		            						//pass var
		            						Bundle extras = new Bundle();
		            						extras.putString("pageCurName", pageCurName);
		            						extras.putString("ProjectPagePath", ProjectPagePath);
		            						extras.putString("ProjectTempPath", Environment.getExternalStorageDirectory() + tempFolder);
		            						
		            					sendIntent.putExtras(extras);	
		            					
		            					// NEW_TASK is needed because the activity is started from
		            					// the application context rather than an activity.
		            					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            					ctx.startActivity(sendIntent);
		               			
		               		} 
		               		
                			 	// Common reply for Page1 branches that don't return early,
                			 	// including failed folder operations whose message sits in
                			 	// responseText.
                			 	callbackContext.success(responseText);
                		 
	                	} catch (JSONException e) {

                	 		callbackContext.error(responseText);
                        }
	                	return true;
	                } else if (action.equals("Page2")) {
	                		
	                		try {
	                		  
	                		  ParaVar1 = args.getString(0);
	                		  
	                		// Same data folder reply as in Page1.
	                		if (args.getString(0).equals("getDataFolderName")) {
	                			
	                			responseText = Environment.getExternalStorageDirectory() + dataFolder;
		               			
		                	} else if (args.getString(0).equals("getPageDataFolderName")) {
		                		
		                		
		    					// The cast succeeds only when the plugin is hosted by a pageEditor
		    					// activity. The reply is sent from the UI thread after reading
		    					// that activity's curProjectPagePath.
		    					cordova.getActivity().runOnUiThread(new Runnable() {
		   		    				public void run() {
		   		    				    pageEditor TraceDrawPage = (pageEditor) cordova.getActivity();
		   		    				    
		   		    					curPagepathString = TraceDrawPage.curProjectPagePath;
		   		    					
		   		    					callbackContext.success(curPagepathString);
		   		    				}
		   		    			});	
		    				
		    					return true;
		                		
		                	} else if (args.getString(0).equals("displayInterstitial")) {
		                		
		    				    // Runs on the thread execute was called on, not the UI thread, and
		    				    // then falls through to the shared success reply.
		    				    pageEditor TraceDrawPage = (pageEditor) cordova.getActivity();
		    				    TraceDrawPage.displayInterstitial();
		    				    
		    				    
		               			
		                	} else if (args.getString(0).equals("folderListAll2")) {
		                		 
	
		                		// Shows the popup on the UI thread and returns without sending any
		                		// result.
		                		cordova.getActivity().runOnUiThread(new Runnable() {
		                			public void run() {
		                				imageGridAlert();
		                			}
		                		});
		                		
		                		return true;
		                		
		                	} else if (args.getString(0).equals("folderListAll")) {
		                		
		                		// Replies with comma-separated file names containing ".jpg",
		                		// ".jpeg" or ".png" anywhere, case-sensitively. For example
		                		// "a.png.bak" is listed but "B.PNG" is not.
		                		String projectFolder = args.getString(1);
		            			responseText = "";
		            			
		                 			                 
		                        try {

		                            File f = new File(projectFolder);
		                            for (File file : f.listFiles()) {
		                            	String name = "";
		                            	if (file.isFile()) {
		                            		name = file.getName();
		                            		if (name.indexOf(".jpg") >= 0 || name.indexOf(".jpeg") >= 0 || name.indexOf(".png") >= 0) {
		                                			if (responseText != "") {responseText += ",";}
		                                			responseText += file.getName();
		                            		}
		                            	    
		                            	} else if (file.isDirectory()) {
		                            		
		                            		
		                            	}
		                                
		                            }
		                        } catch (Exception e) {
		                        	
		                            Log.w("creating file error.." + projectFolder, e.toString());
		                        }
		                        
		                	       
	                			
		    		} else if (args.getString(0).equals("doLoadTxt")) {
		    			
		    			// Arguments are a project folder relative to the data folder and a file
		    			// name. The file is read synchronously after the keep-callback NO_RESULT,
		    			// and the text or "Cancel" arrives through doLoadProjectText.
		    			String projectFolder = args.getString(1);
            			String filename = args.getString(2);
            			
            			responseText = "";
            			String ExtStorageDirectory = Environment.getExternalStorageDirectory().toString();
            			
            			projectFolder = ExtStorageDirectory + dataFolder + "/" + projectFolder;
            			
            			boolean inDataFolder;
            			try {
            				// Canonical paths resolve ".." and symlinks, so a folder such as
            				// "../x" lands outside the data folder and is rejected with "Cancel".
            				// A failure to canonicalize counts as outside.
            				inDataFolder = isInsideFolder(new File(ExtStorageDirectory + dataFolder), new File(projectFolder, filename));
            			} catch (IOException e) {
            				inDataFolder = false;
            			}
            			if (!inDataFolder) {
            				responseText = "Cancel";
            				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, responseText));
            				return true;
            			}
            			 
            			//Create and sent PLUGIN RESULT BEFORE GOING INTO loop..
            			PluginResult dataResult = new PluginResult(PluginResult.Status.NO_RESULT);
    	                   // Keeps the JavaScript callback open so the later OK or ERROR result
    	                   // from doLoadProjectText is still delivered.
    	                   dataResult.setKeepCallback(true);
    	            	   callbackContext.sendPluginResult(dataResult);	
            			doLoadProjectText(projectFolder, filename);
            		
            			return true;
            			
	                   
	              	} else if (args.getString(0).equals("SaveTxt")) {
	                			
	                			// Arguments are a relative project folder, a file name and the
	                			// text to write. The reply "Saved backup file... <name>" goes out
	                			// through the shared success call after the chain.
	                			String projectFolder = args.getString(1);
	                			String filename = args.getString(2); 
                              
	                			String saveText = args.getString(3);
	                			
	                            try {
				
	                                String ExtStorageDirectory = Environment.getExternalStorageDirectory().toString();
	                    			projectFolder = ExtStorageDirectory + dataFolder + "/" + projectFolder;
	                                
	    		                    File folder = new File(projectFolder);
	    		                    File file = new File(folder, filename);
	    		                    // The check runs before mkdirs, so a rejected path never
	    		                    // creates directories.
	    		                    if (!isInsideFolder(new File(ExtStorageDirectory + dataFolder), file)) {
	    		                        throw new IOException("Invalid file path");
	    		                    }
	    		                    if (!folder.exists()) {
	    		                        folder.mkdirs();
	    		                    }
	    		                    
	    		                    // createNewFile leaves an existing file in place, and
	    		                    // FileOutputStream then truncates it, so the text replaces any
	    		                    // earlier contents.
	    		                    file.createNewFile();
	                                
								    FileOutputStream fou = new FileOutputStream(file);
								    // The writer uses the platform default charset; closing it
								    // also closes the underlying stream.
								    OutputStreamWriter osw = new OutputStreamWriter(fou);
								    try {
								        osw.append(saveText);
								    } finally {
								        osw.close();
								    }
								    fou.close();	 
	                                
	                                responseText = "Saved backup file... " + filename;
	                               
	                            } catch (Exception e) {
	                    			// The error text pairs the storage root with the bare file
	                    			// name, not the project folder.
	                    			responseText = Environment.getExternalStorageDirectory() + "/" + filename + " - " + e.getMessage();
	                    			callbackContext.error(responseText);
	                    			return true;
	                            }
	                			
	                		} else if (args.getString(0).equals("doSaveCommands") || args.getString(0).equals("doSaveCommands2") || args.getString(0).equals("doSaveShareCommands2")) {
	                			
	                			String saveText = args.getString(1);
	                			String projectFolder = args.getString(2);
	                			final String filename = args.getString(3);
	                			
	                			FileOutputStream fOut;
	                			
	                            try {
	                                
	    		                    File folder = new File(projectFolder);
	    		                    File file = new File(projectFolder, filename);
	    		                    if (!isInsideFolder(folder, file)) {
	    		                        throw new IOException("Invalid file path");
	    		                    }
	    		                    if (!folder.exists()) {
	    		                        folder.mkdirs();
	    		                    }
	    		                    
	    		                    
	    		                    // Decoding happens before the file is created, so input that
	    		                    // fails to decode leaves no empty file behind.
	    		                    byte[] data2Save = Base64.decode(saveText, Base64.DEFAULT);
	    		                    file.createNewFile();
	    		                    
	                                fOut = new FileOutputStream(file);
	                                try {
	                                    fOut.write(data2Save);
	                                } finally {
	                                    fOut.close();
	                                }
	                                responseText = "Saved File... " + filename;
	                                
	                            } catch (FileNotFoundException e) {
	                            	responseText = "File not Found!";
	                            	callbackContext.error(responseText);
	                            	return true;
	                            } catch (IOException e) {
	                            	responseText = e.getMessage();
	                            	callbackContext.error(responseText);
	                            	return true;
	                            }
	                            
	                            // Replies here, and control then continues to the shared success
	                            // call at the end of the Page2 chain.
	                            callbackContext.success(responseText);	
	                			
	                		} else if (args.getString(0).equals("sharePng")) {
	                		
	                			String projectFolder = args.getString(1);
	                			String filename = args.getString(2);
	                			responseText = filename;
		                		
		                        try {
		                        	
		                                // Builds a file: URI from the folder and name and shows
		                                // the full path in a toast before opening the share
		                                // chooser.
		                                Uri uri = Uri.fromFile(new File(projectFolder + "/" + filename));
			                                
		                                Toast.makeText(cordova.getActivity(),projectFolder + "/" + filename, Toast.LENGTH_LONG).show();
		                                       
		                                final Intent share = new Intent(android.content.Intent.ACTION_SEND); 
		                                
			                                share.setDataAndType(uri, "image/*");
		                                	share.putExtra(Intent.EXTRA_STREAM, uri);
			                            
		                                cordova.getActivity().startActivity(Intent.createChooser(share, "Share with"));
		                            
		                               // Success is reported as soon as the chooser opens, not
		                               // when the user finishes sharing.
		                               callbackContext.success();
		                        } catch (Exception e) {
                                	
		                        	 callbackContext.error(filename + "->" + e.getMessage());
		                        }
	                		} else if (args.getString(0).equals("closePageNow")) {
		               			// Finishes the hosting activity, then falls through to the shared
		               			// success reply.
		               			cordova.getActivity().finish();
			                 	} else if (args.getString(0).equals("getLoadTraceImage")) {
			                 		
			                 		// Argument 1 must exist but is unused. The reply is the path
			                 		// recorded by the last camera, gallery or search result, or ""
			                 		// if none has arrived.
			                 		args.getString(1);
		               			 		responseText = selectedImagePath;
		            			
		                 	} else if (args.getString(0).equals("searchTracePage")) {
		                 		
	                			// Keeps the callback open and starts pageSearch with request code
	                			// 300; the chosen image path comes back from onActivityResult.
	                			PluginResult dataResult = new PluginResult(PluginResult.Status.NO_RESULT);
    	                   dataResult.setKeepCallback(true);
    	            	   callbackContext.sendPluginResult(dataResult);	
			                    		 
    	            		doRunSearchPage();
    	            		return true;
    	            		
		                 	} else if (args.getString(0).equals("getLoadDivSelectTraceImage")) {
		                 		
		                 		// Lists image files in the _tracePics folder at the storage root,
		                 		// creating the folder first so listFiles has a directory to read.
		                 		String ExtStorageDirectory = Environment.getExternalStorageDirectory().toString();
                    			String tracePicsPath = ExtStorageDirectory + "/_tracePics";

                                        File folder = new File(tracePicsPath);
        		                        if (!folder.exists()) {
        		                            folder.mkdirs();
        		                        }
        		                     
        		                     final StringBuilder sb = new StringBuilder(20);
        		                     String Fname = "";
        		                     responseText = "";
        		                     File f = new File(tracePicsPath);
        		                     Toast.makeText(cordova.getActivity(),"Glry=" + "_TracePics" , Toast.LENGTH_LONG).show();
        		                     for (File file : f.listFiles()) {
        		                     	
        		                     	if (file.isFile()) {
        		                     		
        		                     		Fname = file.getName();
        		                     		
        		                     		if (Fname.indexOf(".jpg") >= 0 || Fname.indexOf(".jpeg") >= 0 || Fname.indexOf(".png") >= 0) {
        		                     		    // Every name is followed by a newline, for example
        		                     		    // "a.jpg\nb.png\n", so the reply ends with one when
        		                     		    // it isn't empty.
        		                     		    sb.append(Fname).append('\n');
        		                     		}
        		                     	    
        		                         }  else if (file.isDirectory()) {
        		                         	
        		                         }
        		                     }
        		                    
        		                     responseText = sb.toString();
		            			
        		                     callbackContext.success(responseText);
            			    			
    	                 	} else if (args.getString(0).equals("getSelectTraceImage2")) {
            			    			
    	                 		// "0" opens the camera on the UI thread because it may show a
    	                 		// permission request, and "1" opens the gallery picker. "2" does
    	                 		// nothing, leaving the kept callback waiting. Photo and gallery
    	                 		// paths return through onActivityResult with codes 100 and 200.
    	                 		String sourceNum = args.getString(1);
		            			
    	                 		PluginResult dataResult = new PluginResult(PluginResult.Status.NO_RESULT);
    	                 		dataResult.setKeepCallback(true);
    	                 		callbackContext.sendPluginResult(dataResult);	
                			 
                			
                			if (sourceNum.equals("0")) {
                				cordova.getActivity().runOnUiThread(new Runnable() {
                    				public void run() {
                    					openCamera();
                    				}
                    			});
                				
                			} else if (sourceNum.equals("1")) {
                				openGallery();
                			} else if (sourceNum.equals("2")) {

                			}
                			
                			
		            			
            			    	return true;
		                 	} else if (args.getString(0).equals("getSelectTraceImage")) {
                    			
		                 		// Argument 1 must exist but is unused. The dialog replies with the
		                 		// chosen index: 0 Camera, 1 Gallery, 2 Trace image folder, 3
		                 		// Search images on web. The first three numbers match the
		                 		// sourceNum values of getSelectTraceImage2.
		                 		args.getString(1);
			    			
								cordova.getActivity().runOnUiThread(new Runnable() {
	    		    				public void run() {
	    		    					final CharSequence[] items = {
	    								"Camera", "Gallery", "Trace image folder", "Search images on web"};
	                                            AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	                                            
	                                            builder.setTitle("Select image from");
	                                            builder.setItems(items, new DialogInterface.OnClickListener() {
	                                                public void onClick(DialogInterface dialog, int item) {

	                                                	dialog.dismiss();
	                                                	callbackContext.success(item);
	                                                }
	                                            });
	                                            builder.create();
	                                            builder.show();

	    		    				}
	    		    			});
            			
            			    	return true;
		                 	}
                			 	
	                			// Shared reply for Page2 sub-commands that don't return early.
	                			callbackContext.success(responseText);	
		                		 
	                 		} catch (JSONException e) {

	                 			callbackContext.error(responseText);
	                 		}
	                } 
	            	// Reached for unknown actions and also by Page2 sub-commands that fall out of
	            	// the try block without returning.
	            	return false;
	            }
	            
	            
	            /**
	             * Compares canonical paths with a trailing separator on the base. Example: base
	             * /s/data accepts /s/data/p/f.txt but rejects /s/data2/f.txt and /s/data itself.
	             * IOException from canonicalization propagates to the caller.
	             */
	            private static boolean isInsideFolder(File base, File target) throws IOException {
	            	String basePath = base.getCanonicalPath();
	            	String targetPath = target.getCanonicalPath();
	            	return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	            }
	            
	            /**
	             * Inflates R.layout.about into a centred, focusable popup. It must run on the UI
	             * thread, which is why folderListAll2 posts it there.
	             */
	            public synchronized void imageGridAlert() {
	            	
	            	LayoutInflater layoutInflater = cordova.getActivity().getLayoutInflater();
	                View popupView = layoutInflater.inflate(R.layout.about, null);

	                // Width and height are 400 by 500 raw pixels and are not scaled by
	                // curPixRatio.
	                mpopup = new PopupWindow(popupView, 400, 500, true);


	                mpopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	            	
	            }
	            

	    		/**
	    		 * Reads the file line by line and appends '\n' after every line. For example, a
	    		 * file with "a\r\nb" comes back as "a\nb\n". FileReader uses the default charset.
	    		 * Success sends OK with the text, while any IOException sends an ERROR of "Cancel"
	    		 * on the kept callback.
	    		 */
	    		void doLoadProjectText(String projectFolder, String filename) {
	    			
	    		    File fl = new File(projectFolder, filename);
	    		    StringBuilder text = new StringBuilder();
	    		
	    		    
	    		    try (BufferedReader br = new BufferedReader(new FileReader(fl))) {
	    		        String line;
	    		        
	    		        while ((line = br.readLine()) != null) {
	    		        	
	    		            text.append(line);
	    		            text.append('\n');
	    		        }

	    		        responseText = text.toString();
	    		        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, responseText));
	    		    }
	    		    catch (IOException e) {
	    		    	
	    		    	responseText = "Cancel";
	    		    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, responseText));
	    		    
	    		    }
	    		   
	    		}
	            
	            /**
	             * Schedules the app's launch intent about 100 ms ahead and then ends the process
	             * with System.exit. A null context, package manager or launch intent, or any
	             * exception, is only logged, and the method returns without exiting.
	             */
	            public static void restartApp(Context ctx) {
	            	
	        	    try {
	        	        if (ctx != null) {
	        	            PackageManager pm = ctx.getPackageManager();

	        	            if (pm != null) {
	        	                Intent mStartActivity = pm.getLaunchIntentForPackage(ctx.getPackageName());

	        	                if (mStartActivity != null) {

	        	                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	                    
	        	                    // FLAG_CANCEL_CURRENT replaces any pending intent already
	        	                    // registered with the same request code.
	        	                    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 223344, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
	        	                    
	        	                  	AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	        	                    // The alarm must be registered before the process exits,
	        	                    // because nothing in this process survives System.exit. RTC
	        	                    // does not wake a sleeping device.
	        	                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
	        	                    
	        	                    // Kill the application
	        	                    System.exit(0);
	        	                } else {
	        	                    Log.e(TAG, "Was not able to restart application, mStartActivity null");
	        	                }
	        	            } else {
	        	                Log.e(TAG, "Was not able to restart application, PM null");
	        	            }
	        	        } else {
	        	            Log.e(TAG, "Was not able to restart application, Context null");
	        	        }
	        	    } catch (Exception ex) {
	        	        Log.e(TAG, "Was not able to restart application");
	        	    }
	    		
	            }

	            
	            	
	    		
	    		/**
	    		 * Without the camera permission, Cordova asks for it with request code 1, and
	    		 * onRequestPermissionResult starts the camera once it is granted.
	    		 */
	    		private void openCamera() {
					if (ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						cordova.requestPermission(this, 1, android.Manifest.permission.CAMERA);
					    } else {
					    	startCamera();
					}
	    		}
	            
	    		
	    		 /**
	    		  * Creates the output file first, recording selectedImagePath and
	    		  * selectedImageName, then starts the capture with request code 100. If no camera
	    		  * activity resolves, nothing is sent and the kept callback stays pending.
	    		  */
	    		 private void startCamera() {
					 
				     final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	                  if (cameraIntent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
	                      // Create the File where the photo should go
	                      File imageFile = null;
	                      try {
	                          imageFile = createImageFile();
	                      } catch (IOException ex) {
	                          Log.i("TraceDrawBook", "IOException");
	                          // imageFile stays null after this error reply, so the capture is not
	                          // started.
	                          callbackContext.error(ex.getMessage());
	                      }

	                      // Continue only if the File was successfully created
	                      if (imageFile != null) {
	                          cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
	                          imageUri = Uri.fromFile(imageFile);
		                        	 
	                          try {
				                    if(cordova != null) {
				                        
				                        if(cameraIntent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
				                            cordova.startActivityForResult(this, cameraIntent, 100);
				                        }
				                        else {
				                            LOG.d("Log_Tag_CmrInt", "Error: You don't have a default camera.  Your device may not be CTS complaint.");                            
				                        }

				                    }
				                } 
				                catch(Exception ex) {
				                    ex.printStackTrace();                    
				                    callbackContext.error(ex.getMessage());
				                } 
		                      
	                      }
	                  }
	    		 }
	    		 
	    		 /**
	    		  * Decodes the Base64 string and writes it to the fixed name Page_1_Layer_1.png
	    		  * inside projectFolder, creating the folder if needed. The status text is kept
	    		  * only in the local variable.
	    		  */
	    		 private void doSaveFileNow( String projectFolder, String base64string)	 {
	    			 
	    			 String filename = "Page_1_Layer_1.png";
	    			 
                        FileOutputStream fOut;
                        try {

                            File folder;
                            File file;
		                        
	                        folder = new File(projectFolder);
		                    if (!folder.exists()) {
		                        folder.mkdirs();
		                    }
		                   file = new File(projectFolder, filename);

		                    byte[] data2Save = Base64.decode(base64string, Base64.DEFAULT);
		                    
		                    file.createNewFile();
		                    
                            fOut = new FileOutputStream(file);
		                       fOut.write(data2Save);
		                       fOut.close();
                            
                            
                            filename = "Saved File... " + filename;
                            
                           
                        } catch (FileNotFoundException e) {
                        	filename = "File not Found!";
                        } catch (IOException e1) {
                        	filename = e1.getMessage();
                    	}

          
	    		 }
	    		 
	    		 /**
	    		  * The prefix is "JPEG_" plus a yyyyMMdd_HHmmss stamp and "_". createTempFile adds
	    		  * extra characters before ".jpg", so the real file name differs from
	    		  * selectedImageName. onActivityResult later moves the file to that cleaner name
	    		  * in _tracePics.
	    		  */
	    		 private File createImageFile() throws IOException {
	    				// Create an image file name
	    				
	    				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    		
	    				String imageFileName = "JPEG_" + timeStamp + "_";
	    			
	    				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    				File image = File.createTempFile(
	    						imageFileName,  /* prefix */
	    						".jpg",         /* suffix */
	    						storageDir      /* directory */
	    				);
	    			
	    				selectedImagePath  = "" + image.getAbsolutePath();
	    				selectedImageName  = imageFileName + ".jpg";
	    				
	    				return image;
	    		}
	    		 
	    		/**
	    		 * Opens the system image picker over external media; the chosen URI returns to
	    		 * onActivityResult with request code 200.
	    		 */
	    		private void openGallery() {
	    			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    			cordova.startActivityForResult(this, i, 200);
	    		 
	    		}

	    		/**
	    		 * Starts the search screen for result code 300; it returns a file name in the
	    		 * "result" extra.
	    		 */
	    		void doRunSearchPage(){
	    			
	    			Context ctx = cordova.getActivity().getApplicationContext();
            		Intent sendIntent = new Intent(ctx, pageSearch.class);
                    cordova.startActivityForResult(this, sendIntent, 300);
    			}
    			
    			/**
    			 * Runs a "javascript:" URL on the web view. It first looks up a public
    			 * post(Runnable) method by reflection on the web view's implementation class. If
    			 * that lookup or call fails, it falls back to runOnUiThread on the web view's
    			 * context, cast to Activity.
    			 */
    			private static synchronized void executeJavascript(final String strJS, final CordovaWebView myWebView) {

	                        Runnable runnable = new Runnable() {

	                            public void run() {

	                                myWebView.loadUrl("javascript:" + strJS);

	                            }

	                        };

	    
	
	                        try {
	
	                                Method post = myWebView.getClass().getMethod("post", Runnable.class);
	
	                                post.invoke(myWebView, runnable);
	
	                        } catch (Exception e) {
	                        	 	((Activity) myWebView.getContext()).runOnUiThread(runnable);
	
	                        }

				}
				
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				
				
				if (resultCode == Activity.RESULT_OK && requestCode == 100) {
					// Photos end up in _tracePics at the storage root, the same folder
					// getLoadDivSelectTraceImage lists.
					File dirTraceImage = new File(Environment.getExternalStorageDirectory() + "/_tracePics");
	        		if (!dirTraceImage.exists()) {
	        			dirTraceImage.mkdirs();
	        		}
	        		
	        		File from = new File(selectedImagePath);
	        		File to = new File(Environment.getExternalStorageDirectory() + "/_tracePics" + "/" + selectedImageName);
	        		// Moving to selectedImageName drops the extra characters that createTempFile
	        		// added to the file name.
	        		from.renameTo(to);
	        		
					selectedImagePath = Environment.getExternalStorageDirectory() + "/_tracePics" + "/" + selectedImageName;
					
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, selectedImagePath));
					
				} else if (resultCode == Activity.RESULT_OK && requestCode == 200) {
					
					// The gallery URI is turned into a file path by FileHelper before it is stored
					// and sent.
					selectedImagePath = FileHelper.getRealPath(data.getData(), cordova);
					
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, selectedImagePath));
					
				} else if (resultCode == Activity.RESULT_OK && requestCode == 300) {
					
					selectedImageName = data.getStringExtra("result");
					
					// The search screen returns only a name, so the path is rebuilt under
					// _tracePics.
					selectedImagePath = Environment.getExternalStorageDirectory() + "/"  + "_tracePics" + "/" + selectedImageName;
					
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, selectedImagePath));
				}
					
				
			}
		
	    	/**
	    	 * Queries the MediaStore DATA column for the URI and returns the first row's value, or
	    	 * null when the query has no rows. The cursor is closed in both cases.
	    	 */
	    	public String getPathFromURI(Uri uri){
	    			String res = null;
	    			String[] proj = {MediaStore.Images.Media.DATA};
	    			Cursor cursor = cordova.getActivity().getContentResolver().query(uri, proj, null, null, null);
	                if(cursor.moveToFirst()){
	               	 	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	               	 	res = cursor.getString(column_index);
	                }
	                cursor.close();
	                return res;
	    	}
	    
	    	
	    	/**
	    	 * Does the same work as the request-code 200 branch of onActivityResult, and also logs
	    	 * the resolved path.
	    	 */
	    	private void processResultFromGallery(Intent data) {
	    		Uri selectedImage = data.getData();
	    		String path = FileHelper.getRealPath(selectedImage, cordova);
	    		selectedImagePath = path;
	    		Log.d("File", "File locaton is: " + path);
	    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, path));
	    		 
	    	}
	    	
	    	/**
	    	 * Request code 1 matches the camera permission request in openCamera. A grant starts
	    	 * the camera, while a denial shows a toast and sends no result on the callback.
	    	 */
	    	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
	    		if (requestCode == 1) {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						startCamera();
						return;
					    } else {
					    	Toast.makeText(cordova.getActivity(), "Permission denied to get camera image...", Toast.LENGTH_SHORT).show();
					}
	    		}
	    	}
	            }
