/*
 * Wraps the app's REST calls and server ping checks behind one shared instance. Most public
 * methods build a Volley request, either with a JSON body or with the stored token as the api_key
 * query parameter, add it to one request queue, and report the outcome by broadcasting an intent
 * whose action comes from Constants, with extras such as error and error_text. Callers listen for
 * those broadcasts rather than getting return values. The token in shared preferences is read for
 * requests and rewritten by the refresh calls, and account, email and trial data are saved there
 * too. The ping methods run on new threads, time TCP connects to port 80 and broadcast the updated
 * ServerObjects. getLastVPN chains into getSessions, and getMonths into getStats, which share the
 * currentMonth counter to know when every month has answered.
 */
package com.veldera.tigervpn.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.R;
import com.veldera.tigervpn.fragments.LogFragment;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one request queue and the application context for the whole process; the constructor is
 * private, so obtain it through getNetworkUtils.
 */
public class NetworkUtils {

	/**
	 * The single shared instance, created on the first getNetworkUtils call and never replaced
	 * afterwards.
	 */
	private static NetworkUtils mInstance;
	/**
	 * Queue that every HTTP request here is added to; createNewRequestQueue swaps it, and requests
	 * already queued stay on the old queue.
	 */
	private RequestQueue mRequestQueue;
	/**
	 * Application context, used for resources, shared preferences and sendBroadcast, so callbacks
	 * do not depend on the activity that made the call.
	 */
	private Context ctx;
	/**
	 * Counts answered month requests for getStats; each getStats call resets it to 0, and it is
	 * compared with the months argument before the combined stats broadcast.
	 */
	int currentMonth;

	/**
	 * The queue is built from the given context, while only the application context is kept in
	 * ctx.
	 */
	private NetworkUtils(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		ctx = context.getApplicationContext();
	}

	/**
	 * Returns the stored API token, or an empty string when none has been saved, in which case
	 * requests go out with an empty api_key value.
	 */
	private String getToken() {
		return ctx.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE).getString(Constants.SHARED_PREFS_TOKEN, "");
	}

	/**
	 * Builds a fresh queue from the application context and makes it current; only requests added
	 * afterwards use it.
	 */
	public void createNewRequestQueue() {
		mRequestQueue = Volley.newRequestQueue(ctx);
	}

	/**
	 * Lazy singleton: the first caller's context creates the instance, and later context arguments
	 * are ignored.
	 */
	public static NetworkUtils getNetworkUtils(Context context) {
		if (mInstance == null) {
			mInstance = new NetworkUtils(context);
		}

		return mInstance;
	}

	/**
	 * Posts the credentials as JSON to the login endpoint and broadcasts LOGIN_OP. On success the
	 * intent carries the session token, the VPN user name and password, the connection limit and
	 * the enabled flag. On a server-reported error it carries error=true and a message.
	 */
	public void Login(final String username, final String password) {
		Log.i("Login started");
		JSONObject loginJSON = new JSONObject();

		// If building the body throws, the empty object created above is posted instead.
		try {
			loginJSON = JSONBuilder.createLogin(username, password);
			Log.i("Login request URL: " + Constants.LOGIN_API);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.LOGIN_API, loginJSON, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				// Every path through this listener ends in exactly one broadcast on this action.
				Intent i = new Intent(Constants.LOGIN_OP);
				// Limits the broadcast to receivers in this app's own package.
				i.setPackage(ctx.getPackageName());
				Log.d("Login response received");
				try {
					// Only a status of error counts as failure; any other status value falls
					// through to reading the data block.
					if (jsonObject.getString("status").equals("error")) {
						JSONArray errors = jsonObject.getJSONArray("errors");
						// Each error overwrites the same extras, so the last entry's message is
						// the one delivered. Example: errors [A, B] leave error_text set to B's
						// message.
						for (int j = 0; j < errors.length(); j++) {
							JSONObject error = errors.getJSONObject(j);
							i.putExtra("error", true);
							i.putExtra("error_text", error.getString("message"));
						}
					} else {
						// A missing or mistyped field throws JSONException, which turns the whole
						// reply into the generic error below.
						JSONObject data = jsonObject.getJSONObject("data");
						String token = data.getString("token");
						String vpn_username = data.getString("vpn_username");
						String vpn_password = data.getString("vpn_password");
						int vpn_max_connections = data.getInt("vpn_max_connections");
						boolean vpn_enabled = data.getBoolean("vpn_enabled");

						i.putExtra("token", token);
						i.putExtra("vpn_username", vpn_username);
						i.putExtra("vpn_password", vpn_password);
						i.putExtra("vpn_max_connections", vpn_max_connections);
						i.putExtra("vpn_enabled", vpn_enabled);
						i.putExtra("error", false);
					}
				} catch (JSONException e) {
					// Covers both a malformed reply and a missing field: either is reported with
					// the generic localized message.
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// The failure text starts as the literal network_error and is replaced
						// only when the failed response has a body with error.message. Example: an
						// HTTP 401 whose body is an error object with message "Bad credentials"
						// yields that message, while a timeout keeps network_error.
						Intent i = new Intent(Constants.LOGIN_OP);
						Log.e("Login failed");
						i.putExtra("error_text", "network_error");
						// networkResponse is null when no HTTP response arrived at all, for
						// example on a timeout or with no connectivity.
						if (volleyError.networkResponse != null) {
							Log.e("Login failed response: " + new String(volleyError.networkResponse.data));
							try {

								NetworkResponse response = volleyError.networkResponse;
								// The body bytes are decoded with the platform default charset
								// before being parsed.
								JSONObject obj = new JSONObject(new String(response.data));

								String message = obj.getJSONObject("error").getString("message");

								i.putExtra("error_text", message);

							} catch (JSONException e) {
								e.printStackTrace();
								i.putExtra("error", true);
								i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
							}
						}

						// error is set to true after the parsing block whatever that block
						// produced, so every failed request is flagged.
						i.putExtra("error", true);
						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * Older registration flow: posts the email and names, then broadcasts REGISTER_OP with
	 * login_password on success or one error_text on failure.
	 */
	public void Register(final String first_name, final String last_name, final String email) {
		Log.i("Register started");
		JSONObject registerJSON = new JSONObject();

		try {
			registerJSON = JSONBuilder.createRegister(email, first_name, last_name);
			Log.i("Register request: " + registerJSON.toString() + " URL: " + Constants.REGISTER_API);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.REGISTER_API, registerJSON, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Intent i = new Intent(Constants.REGISTER_OP);
				i.setPackage(ctx.getPackageName());
				Log.d("Register response received");
				try {
					if (jsonObject.getString("status").equals("error")) {
						JSONArray errors = jsonObject.getJSONArray("errors");
						// Walks the errors backwards so the first error in the array is written
						// last and is therefore the one delivered. Example: errors for first_name
						// and then email yield the first-name string.
						for (int j = errors.length() - 1; j >= 0; j--) {
							JSONObject error = errors.getJSONObject(j);
							i.putExtra("error", true);
							// Email and ip_address errors pass the server message through, name
							// errors use local strings, and any other field gets the generic
							// message.
							if (error.getString("for").equals("email")) {
								i.putExtra("error_text", error.getString("message"));
							} else {
								if (error.getString("for").equals("first_name")) {
									i.putExtra("error_text", ctx.getString(R.string.register_first_name_error));
								} else {
									if (error.getString("for").equals("last_name")) {
										i.putExtra("error_text", ctx.getString(R.string.register_last_name_error));
									} else {
										if(error.getString("for").equals("ip_address")) {
											i.putExtra("error_text", error.getString("message"));
										} else i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
									}
								}
							}
						}
					} else {
						// Success returns the password to sign in with, under login_password.
						JSONObject data = jsonObject.getJSONObject("data");
						String login_password = data.getString("login_password");
						i.putExtra("login_password", login_password);
						i.putExtra("error", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// The failed response is not inspected here; every failure becomes the
						// generic message.
						Intent i = new Intent(Constants.REGISTER_OP);
						Log.e("Register failed");
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
						i.putExtra("error", true);
						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * Current registration flow: posts the email and password to the newer endpoint and broadcasts
	 * REGISTER_OP. The mail extra tells a rejection reported by the server (true) apart from a
	 * parse or network failure (false).
	 */
	public void RegisterNew(final String email, final String password) {
		Log.i("Register started");
		JSONObject registerJSON = new JSONObject();

		try {
			registerJSON = JSONBuilder.createRegisterNew(email, password);
			Log.i("Register request URL: " + Constants.REGISTER_API_NEW);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.REGISTER_API_NEW, registerJSON, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Intent i = new Intent(Constants.REGISTER_OP);
				i.setPackage(ctx.getPackageName());
				Log.d("Register response received");
				try {
					// A top-level error key counts as rejection regardless of status. If the reply
					// has neither error nor status, the intent is sent with no error extra at all.
					if(jsonObject.has("error")) {
						i.putExtra("error", true);
						i.putExtra("mail", true);
					} else if(jsonObject.has("status")){
						if (jsonObject.getString("status").equals("error")) {
							i.putExtra("error", true);
							i.putExtra("mail", true);
						} else {
							// Reached for any status other than error; login_password must be
							// present, or the catch below reports the generic error.
							JSONObject data = jsonObject.getJSONObject("data");
							String login_password = data.getString("login_password");
							i.putExtra("login_password", login_password);
							i.putExtra("error", false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("mail", false);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// A network failure sets mail=false, which separates it from a server-side
						// rejection.
						Intent i = new Intent(Constants.REGISTER_OP);
						Log.e("Register failed");
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
						i.putExtra("error", true);
						i.putExtra("mail", false);
						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * Posts to the logout endpoint with the stored token in the query and broadcasts LOGOUT_OP. It
	 * uses NewStringRequest with the caller's context rather than a plain StringRequest.
	 */
	public void Logout(final Context context) {
		Log.i("Logout started");
		Log.i("Logout request " + Constants.LOGOUT_API);
		// The token travels as the api_key query parameter, as in every request here that calls
		// getToken.
		NewStringRequest stringRequest = new NewStringRequest(context, StringRequest.Method.POST, Constants.LOGOUT_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Intent i = new Intent(Constants.LOGOUT_OP);
				Log.d("Logout response: " + s);
				try {
					// The reply is read as an object with a boolean success; only true counts as
					// logged out.
					boolean success = new JSONObject(s).getBoolean("success");
					if (success) {
						// Resets the Intercom client session only after the server confirms the
						// logout.
						Intercom.client().reset();
						i.putExtra("error", false);
					} else {
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}

				} catch (JSONException e) {
					Log.e("Logout failed");
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Same mapping as the login failure: network_error unless the failed body carries
				// error.message.
				Intent i = new Intent(Constants.LOGOUT_OP);
				Log.e("Logout failed");
				i.putExtra("error_text", "network_error");

				if (volleyError.networkResponse != null) {
					Log.e("Logout failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
					}
				}

				i.putExtra("error", true);

				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(stringRequest);
	}

	/**
	 * Exchanges the stored token for a new one and broadcasts REFRESH_OP. On success the new token
	 * replaces the stored one, so every later request built with getToken uses it.
	 */
	public void Refresh(final Context context) {
		Log.i("RefreshToken started");
		Log.i("RefreshToken request: " + Constants.REFRESH_API);
		NewStringRequest stringRequest = new NewStringRequest(context, StringRequest.Method.POST, Constants.REFRESH_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Intent i = new Intent(Constants.REFRESH_OP);
				Log.d("RefreshToken response received");
				try {
					JSONObject response = new JSONObject(s);
					// If status is not success, the stored token is left untouched and the intent
					// goes out with no error extra.
					if (response.getString("status").equals("success")) {
						String token = response.getJSONObject("data").getString("token");
						// commit writes synchronously, so the new token is saved before the
						// broadcast tells listeners that the refresh finished.
						ctx.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(Constants.SHARED_PREFS_TOKEN, token).commit();
						i.putExtra("error", false);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A failed refresh leaves the stored token as it was.
				Intent i = new Intent(Constants.REFRESH_OP);
				Log.e("RefreshToken failed");
				i.putExtra("error_text", "network_error");

				if (volleyError.networkResponse != null) {
					Log.e("RefreshToken failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);

				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(stringRequest);
	}

	/**
	 * Refresh variant built on a plain StringRequest, which takes no context argument. On a
	 * success reply it stores the new token in the same preference key that Refresh uses.
	 */
	public void AlarmRefresh(final Context context) {
		Log.i("AlarmRefreshToken started");
		Log.i("AlarmRefreshToken request: " + Constants.REFRESH_API);
		StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, Constants.REFRESH_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Intent i = new Intent(Constants.REFRESH_OP);
				Log.d("AlarmRefreshToken response received");
				try {
					JSONObject response = new JSONObject(s);
					if (response.getString("status").equals("success")) {
						String token = response.getJSONObject("data").getString("token");
						ctx.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(Constants.SHARED_PREFS_TOKEN, token).commit();
						i.putExtra("error", false);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Intent i = new Intent(Constants.REFRESH_OP);
				Log.e("RefreshToken failed");
				i.putExtra("error_text", "network_error");

				if (volleyError.networkResponse != null) {
					Log.e("RefreshToken failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);
			}
		});

		mRequestQueue.add(stringRequest);
	}

	/**
	 * Fetches the server list, turns each entry into a ServerObject and broadcasts SERVERS_OP with
	 * the list under servers. When only_trial_servers is true, only servers whose available flag
	 * is true are kept.
	 */
	public void Servers(Context context, final boolean only_trial_servers) {
		Log.i("Servers started");
		Log.i("Servers request: " + Constants.SERVERS_API);
		NewStringRequest stringRequest = new NewStringRequest(context, StringRequest.Method.GET, Constants.SERVERS_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Intent i = new Intent(Constants.SERVERS_OP);
				Log.d("Servers response: " + s);
				try {
					JSONObject resp = new JSONObject(s);
					if (resp.getString("status").equals("success")) {
						JSONArray response = resp.getJSONArray("data");
						ArrayList<ServerObject> serverObjectList = new ArrayList<>();
						for (int j = 0; j < response.length(); j++) {
							JSONObject server = response.getJSONObject(j);
							ServerObject so = new ServerObject();

							// The host name is the short name plus a fixed domain suffix.
							so.setHost_name(server.getString("short_name") + ".vpnservice.example");
							so.setCountry(server.getString("country"));
							so.setShort_name(server.getString("short_name"));
							so.setVerbose_name(server.getString("verbose_name"));
							so.setIp_address(server.getString("ip_address"));
							so.setCustomer_ip_address(server.getString("customer_ip_address"));
							// Coordinates start at 0.0 and stay there when lat or lng is missing
							// or not a number, because each parse has its own catch.
							so.setLatitude(0.0);
							so.setLongitude(0.0);

							// Example: lat "48.85" with an empty lng gives latitude 48.85 and
							// longitude 0.0, and the server is still listed because one coordinate
							// is non-zero.
							try {
								Double lat = Double.parseDouble(server.getString("lat"));
								so.setLatitude(lat);
							} catch (JSONException | NumberFormatException e) {
								e.printStackTrace();
							}
							try {
								Double lon = Double.parseDouble(server.getString("lng"));
								so.setLongitude(lon);
							} catch (JSONException | NumberFormatException e) {
								e.printStackTrace();
							}

							// The available flag becomes the trial flag used by the filter below.
							so.setTrial(server.getBoolean("available"));
							so.setConnected(false);
							// 999 is the value the ping methods store for a failed connect, so a
							// new server starts with the worst ping until it is measured.
							so.setPing_time(999);

							// servers without coordinates are left out
							if (so.getLatitude() != 0.0 || so.getLongitude() != 0.0) {
								// Example: with only_trial_servers true, a server with
								// available=false is dropped even when it has coordinates.
								if (only_trial_servers) {
									if (so.getTrial()) serverObjectList.add(so);
								} else serverObjectList.add(so);
							}
						}

						// An ArrayList goes in through the Serializable overload of putExtra.
						i.putExtra("servers", serverObjectList);
						i.putExtra("error", false);
					} else {
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				} catch (JSONException e) {
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					e.printStackTrace();
				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Intent i = new Intent(Constants.SERVERS_OP);
						Log.e("Servers failed");
						i.putExtra("error_text", "network_error");
						if (volleyError.networkResponse != null) {
							Log.e("Servers failed response: " + new String(volleyError.networkResponse.data));
							try {

								NetworkResponse response = volleyError.networkResponse;
								JSONObject obj = new JSONObject(new String(response.data));

								String message = obj.getJSONObject("error").getString("message");

								i.putExtra("error_text", message);

							} catch (JSONException e) {
								e.printStackTrace();
								i.putExtra("error", true);
								i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
							}
						}

						i.putExtra("error", true);
						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(stringRequest);
	}


	/**
	 * Overload that fetches one server by short name and broadcasts SERVERS_OP_SOLO with it under
	 * server. Unlike the list version, it sets no coordinates or trial flag and applies no filter.
	 */
	public void Servers(Context context, final String short_name) {
		Log.i("Server(" + short_name + ") started");
		Log.i("Server(" + short_name + ") request: " + Constants.SERVERS_API + "/" + short_name);
		// The short name is placed in the URL path as given, without encoding.
		NewStringRequest stringRequest = new NewStringRequest(context, StringRequest.Method.GET, Constants.SERVERS_API + "/" + short_name + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Intent i = new Intent(Constants.SERVERS_OP_SOLO);
				Log.d("Server(" + short_name + ") response: " + s);
				try {
					JSONObject response = new JSONObject(s);
					if (response.getString("status").equals("success")) {
						JSONObject server = response.getJSONObject("data");
						ServerObject so = new ServerObject();

						so.setConnected(false);
						so.setPing_time(999);

						so.setHost_name(server.getString("short_name") + ".vpnservice.example");
						so.setCountry(server.getString("country"));
						so.setShort_name(server.getString("short_name"));
						so.setCustomer_ip_address(server.getString("customer_ip_address"));
						so.setIp_address(server.getString("ip_address"));
						so.setVerbose_name(server.getString("verbose_name"));

						i.putExtra("server", so);
						i.putExtra("error", false);
					} else {
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));

				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {

						Log.e("Server(" + short_name + ") failed");
						Intent i = new Intent(Constants.SERVERS_OP_SOLO);
						i.putExtra("error_text", "network_error");
						if (volleyError.networkResponse != null) {
							Log.e("Server(" + short_name + ") failed response: " + new String(volleyError.networkResponse.data));
							try {

								NetworkResponse response = volleyError.networkResponse;
								JSONObject obj = new JSONObject(new String(response.data));

								String message = obj.getJSONObject("error").getString("message");

								i.putExtra("error_text", message);

							} catch (JSONException e) {
								e.printStackTrace();
								i.putExtra("error", true);
								i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
							}
						}

						i.putExtra("error", true);
						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(stringRequest);
	}

	/**
	 * Asks the OpenVPN endpoint about the named server and, on success, broadcasts OPENVPN_OP with
	 * the reply's data field as a string under data.
	 */
	public void OpenVPN(Context context, final String short_name) {
		Log.i("OpenVPN started");
		Log.i("OpenVPN request: " + Constants.OPENVPN_API + "?short_name=" + short_name);
		// Both short_name and the token are sent as query parameters of this POST.
		NewStringRequest stringRequest = new NewStringRequest(context, StringRequest.Method.POST, Constants.OPENVPN_API + "?short_name=" + short_name + "&api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Intent i = new Intent(Constants.OPENVPN_OP);
				i.setPackage(ctx.getPackageName());
				Log.d("OpenVPN response: " + s);
				try {
					JSONObject response = new JSONObject(s);
					if (response.getString("status").equals("success")) {
						i.putExtra("error", false);
						i.putExtra("data", response.getString("data"));
					} else {
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));

				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Intent i = new Intent(Constants.OPENVPN_OP);
						Log.e("OpenVPN failed");
						i.putExtra("error_text", "network_error");

						if (volleyError.networkResponse != null) {
							Log.e("OpenVPN failed response: " + new String(volleyError.networkResponse.data));
							try {

								NetworkResponse response = volleyError.networkResponse;
								JSONObject obj = new JSONObject(new String(response.data));

								String message = obj.getJSONObject("error").getString("message");

								i.putExtra("error_text", message);

							} catch (JSONException e) {
								e.printStackTrace();
								i.putExtra("error", true);
								i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
							}
						}

						i.putExtra("error", true);

						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(stringRequest);
	}

	/**
	 * Fetches the certificate for the current token and, on success, broadcasts CERT_OP with it
	 * under certificate.
	 */
	public void GetCertificate(Context context) {
		Log.i("GetCertificate started");
		Log.i("GetCertificate request: " + Constants.CERT_API);
		NewStringRequest stringRequest = new NewStringRequest(context, StringRequest.Method.GET, Constants.CERT_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Intent i = new Intent(Constants.CERT_OP);
				i.setPackage(ctx.getPackageName());
				Log.d("GetCertificate response: " + s);
				try {
					JSONObject response = new JSONObject(s);
					if (response.getString("status").equals("success")) {
						i.putExtra("certificate", response.getString("data"));
						i.putExtra("error", false);
					} else {
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));

				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Log.e("GetCertificate failed");
						Intent i = new Intent(Constants.CERT_OP);
						i.putExtra("error_text", "network_error");

						if (volleyError.networkResponse != null) {
							Log.e("GetCertificate failed response: " + new String(volleyError.networkResponse.data));
							try {

								NetworkResponse response = volleyError.networkResponse;
								JSONObject obj = new JSONObject(new String(response.data));

								String message = obj.getJSONObject("error").getString("message");

								i.putExtra("error_text", message);

							} catch (JSONException e) {
								e.printStackTrace();
								i.putExtra("error", true);
								i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
							}
						}

						i.putExtra("error", true);
						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(stringRequest);
	}

	/**
	 * On a new thread, times one TCP connect to port 80 of the server, stores the result in the
	 * server's ping time and broadcasts PING_SINGLE_OP with the server.
	 */
	public void pingIP(final ServerObject server) {
		Log.i("PingIP(" + server.getShort_name() + ") started");
		Thread th = new Thread() {
			public void run() {
				super.run();
				try {
					long t1, t2, dt;
					int port = 80;
					// t1 is taken before the name lookup, so DNS resolution time counts toward the
					// result.
					t1 = System.nanoTime();
					// 999 serves as both the failure value and the connect timeout in
					// milliseconds.
					dt = 999;
					InetAddress ia = InetAddress.getByName(server.getIp_address());
					try {
						Intent i = new Intent(Constants.PING_SINGLE_OP);
						i.putExtra("server", server);

						Socket socket = new Socket();
						// Gives up after 999 ms; a refused or timed-out connect lands in the
						// IOException branch, which stores a ping of 999.
						socket.connect(new InetSocketAddress(ia, port), 999);
						socket.setSoTimeout(999);
						t2 = System.nanoTime();
						// Converts nanoseconds to whole milliseconds: 42,000,000 ns gives 42.
						dt = (t2 - t1) / 1000000;
						socket.close();

						// The ServerObject passed in is updated in place before the broadcast goes
						// out.
						server.setPing_time((int) dt);
						ctx.sendBroadcast(i);

						Log.d("PingIP(" + server.getShort_name() + ") result: " + dt);

					} catch (IOException e) {
						e.printStackTrace();
						server.setPing_time(999);

						Intent i = new Intent(Constants.PING_SINGLE_OP);
						i.putExtra("server", server);
						ctx.sendBroadcast(i);

						Log.d("PingIP(" + server.getShort_name() + ") result: " + dt);

					}

				} catch (UnknownHostException e) {
					// When the address cannot be resolved, no ping is stored and nothing is
					// broadcast.
					e.printStackTrace();
				}
			}
		};
		th.start();
	}


	/**
	 * Pings every server in order on one background thread, stores each result in its ping time
	 * and broadcasts PING_ONLOAD_OP once per server, so the receiver gets the updates one at a
	 * time.
	 */
	public void PingOnLoad(final ArrayList<ServerObject> servers) {
		Log.i("PingOnLoad started");
		Runnable runnable = new Runnable() {
			public void run() {
				// synchronizedList wraps the caller's list without copying it, so the loop reads
				// the same ServerObjects the caller holds.
				List<ServerObject> synchronizedServers = Collections.synchronizedList(servers);
				try {
					for (int i = 0; i < synchronizedServers.size(); i++) {
						long t1, t2, dt;
						int port = 80;
						t1 = System.nanoTime();
						dt = 999;
						// An unresolvable host throws out of the whole loop, so the servers after
						// it are not pinged in this run.
						InetAddress ia = InetAddress.getByName(synchronizedServers.get(i).getIp_address());
						try {
							Socket socket = new Socket();
							socket.connect(new InetSocketAddress(ia, port), 999);
							socket.setSoTimeout(999);
							t2 = System.nanoTime();
							dt = (t2 - t1) / 1000000;
							socket.close();

							Log.d("PingOnLoad(" + synchronizedServers.get(i).getShort_name() + ") result: " + dt);

						} catch (IOException e) {
							e.printStackTrace();

							// dt is still 999 here because the failure happened before it was
							// reassigned.
							Log.d("PingOnLoad(" + synchronizedServers.get(i).getShort_name() + ") result: " + dt);
						}

						// Failed connects are stored as 999, the same starting value the server
						// list request gives.
						servers.get(i).setPing_time((int) dt);
						Intent intent = new Intent(Constants.PING_ONLOAD_OP);
						intent.putExtra("server", servers.get(i));
						ctx.sendBroadcast(intent);


					}

				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		};

		Thread th = new Thread(runnable);
		th.start();
	}

	/**
	 * Pings each server as PingOnLoad does, but broadcasts only once at the end: PING_REQUEST_OP
	 * with the lowest-ping server under server and the whole updated list under serversList.
	 */
	public void FindFastestVPN(final ArrayList<ServerObject> servers) {
		Log.i("FindFastestVPN started");
		Runnable runnable = new Runnable() {
			public void run() {
				List<ServerObject> syncronizedServersList = Collections.synchronizedList(servers);
				try {
					for (int i = 0; i < syncronizedServersList.size(); i++) {
						long t1, t2, dt;
						int port = 80;
						t1 = System.nanoTime();
						dt = 999;
						InetAddress ia = InetAddress.getByName(syncronizedServersList.get(i).getIp_address());
						try {
							Socket socket = new Socket();
							socket.connect(new InetSocketAddress(ia, port), 999);
							socket.setSoTimeout(999);
							t2 = System.nanoTime();
							dt = (t2 - t1) / 1000000;
							socket.close();

							syncronizedServersList.get(i).setPing_time((int) dt);
							Log.d("FindFastestVPN(" + syncronizedServersList.get(i).getShort_name() + ") result: " + dt);

						} catch (IOException e) {
							e.printStackTrace();
							Log.d("FindFastestVPN(" + syncronizedServersList.get(i).getShort_name() + ") result: " + dt);
						}

						servers.get(i).setPing_time((int) dt);
					}

					// Only pings strictly below 999 can win, so a failed server is never chosen,
					// and if every ping fails the server extra is null. Example: 120, 999 and 45
					// pick the 45 ms server; on a tie the earlier one is kept.
					int min_ping = 999;
					ServerObject so = null;
					for (ServerObject server : servers) {
						if (server.getPing_time() < min_ping) {
							min_ping = server.getPing_time();
							so = server;
						}
					}

					Intent i = new Intent(Constants.PING_REQUEST_OP);
					i.putExtra("server", so);
					// The list goes out as a Serializable extra, with each ServerObject carrying
					// its new ping time.
					i.putExtra("serversList", servers);
					ctx.sendBroadcast(i);

				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		};

		Thread th = new Thread(runnable);
		th.start();
	}

	/**
	 * Reads the list of months that have sessions, takes the last entry's year and month and
	 * passes them to getSessions, which sends the SESSIONS_BY_MONYH_OP broadcast.
	 */
	public void getLastVPN(final Context context) {
		Log.i("GetLastVPN started");
		Log.i("GetLastVPN request: " + Constants.MONTHS_API);
		NewStringRequest request = new NewStringRequest(context, Request.Method.GET, Constants.MONTHS_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.d("GetLastVPN response: " + s);
				try {
					JSONObject response = new JSONObject(s);
					if (response.getString("status").equals("success")) {
						JSONArray data = response.getJSONArray("data");
						String year = "";
						String month = "";
						// Each pass overwrites year and month, so only the last array entry is
						// used, in the order the server returns them.
						for (int j = 0; j < data.length(); j++) {
							JSONObject cal = data.getJSONObject(j);
							year = cal.getString("year");
							month = cal.getString("month");
						}

						// An empty data array leaves both strings empty, so no session request is
						// made and nothing is broadcast.
						if (!year.equals("") && !month.equals("")) {
							getSessions(context, year, month);
						}

					} else {
						Intent i = new Intent(Constants.SESSIONS_BY_MONYH_OP);
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
						ctx.sendBroadcast(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Intent i = new Intent(Constants.SESSIONS_BY_MONYH_OP);
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					ctx.sendBroadcast(i);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Intent i = new Intent(Constants.SESSIONS_BY_MONYH_OP);
				Log.e("GetLastVPN failed");
				i.putExtra("error_text", "network_error");
				if (volleyError.networkResponse != null) {
					Log.e("GetLastVPN failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);
				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(request);
	}

	/**
	 * Fetches the sessions of one month and broadcasts the first session's server, upper-cased,
	 * and its end time as last_vpn and last_vpn_date.
	 */
	public void getSessions(final Context context, String year, String month) {
		Log.i("GetSessions started");
		Log.i("GetSessions request: " + Constants.SESSIONS_BY_MONTH_API + "/" + year + "/" + month);
		NewStringRequest request = new NewStringRequest(context, Request.Method.GET, Constants.SESSIONS_BY_MONTH_API + "/" + year + "/" + month + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.d("GetSessions response: " + s);
				try {
					Intent i = new Intent(Constants.SESSIONS_BY_MONYH_OP);
					JSONObject response = new JSONObject(s);
					if (response.getString("status").equals("success")) {
						JSONArray data = response.getJSONArray("data");
						// Entry 0 is taken as the latest session; an empty array throws here and
						// becomes the generic error.
						JSONObject last = data.getJSONObject(0);
						// toUpperCase uses the device's default locale.
						i.putExtra("last_vpn", last.getString("vpn_server").toUpperCase());
						i.putExtra("last_vpn_date", last.getString("end_time"));
						i.putExtra("error", false);
						ctx.sendBroadcast(i);
					}
				} catch (JSONException e) {
					Intent i = new Intent(Constants.SESSIONS_BY_MONYH_OP);
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					ctx.sendBroadcast(i);
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Intent i = new Intent(Constants.SESSIONS_BY_MONYH_OP);
				Log.e("GetSessions failed");
				// Unlike most failure handlers here, the default text is the localized generic
				// message rather than network_error.
				i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				if (volleyError.networkResponse != null) {
					Log.e("GetSessions failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);
				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(request);
	}

	/**
	 * Asks the IP endpoint for the current public address, without the token, and broadcasts
	 * GET_IP_OP with it under ip.
	 */
	public void getIP(Context context) {
		Log.i("GetIP started");
		Log.i("GetIP request: " + Constants.GET_IP_API);
		NewStringRequest stringRequest = new NewStringRequest(context, StringRequest.Method.GET, Constants.GET_IP_API, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.d("GetIP response: " + s);
				Intent i = new Intent(Constants.GET_IP_OP);
				try {
					// The reply is an object whose ip field holds the address.
					String IP = new JSONObject(s).getString("ip");
					// On success no error extra is set; receivers see only ip.
					i.putExtra("ip", IP);
				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}

				ctx.sendBroadcast(i);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Intent i = new Intent(Constants.GET_IP_OP);
				Log.e("GetIP failed");
				i.putExtra("error_text", "network_error");
				if (volleyError.networkResponse != null) {
					Log.e("GetIP failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);

				// Failures also send an empty ip, so a receiver reading ip always gets a string.
				i.putExtra("ip", "");

				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(stringRequest);
	}

	/**
	 * Reads the per-protocol totals, picks the entry whose protocol is overall and broadcasts
	 * OVERALL_OP with the connected time split into days, hours and minutes and the traffic scaled
	 * to a unit.
	 */
	public void overAllStatistics(Context context) {
		Log.i("OverAllStatistics started");
		Log.i("OverAllStatistics request: " + Constants.OVERALL_API);
		NewStringRequest stringRequest = new NewStringRequest(context, StringRequest.Method.GET, Constants.OVERALL_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Intent i = new Intent(Constants.OVERALL_OP);
				Log.d("OverAllStatistics response: " + s);
				try {
					// This reply is a bare JSON array rather than the status and data wrapper that
					// the other endpoints return.
					JSONArray response = new JSONArray(s);

					for (int j = 0; j < response.length(); j++) {
						JSONObject stats = response.getJSONObject(j);
						// If no entry is overall, the intent is sent with no extras.
						if (stats.getString("protocol").equals("overall")) {

							Double seconds_connected = 0d;
							Double total_in = 0d;
							Double total_out = 0d;

							// Each total has its own try, so a missing field counts as 0 without
							// losing the others.
							try {
								seconds_connected = stats.getDouble("seconds_connected");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								total_in = stats.getDouble("total_bytes_in");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								total_out = stats.getDouble("total_bytes_out");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// split the connected time into days, hours and minutes
							int days = (int)(seconds_connected/86400);
							seconds_connected = seconds_connected - (days*86400);

							// Example: 200000 seconds gives 2 days (172800 s), leaving 27200 s,
							// which is 7 hours (25200 s) and (27200 − 25200) / 60 = 33 minutes.
							int hours = (int)(seconds_connected/3600);
							int minutes = (int)((seconds_connected - (hours*3600))/60);

							i.putExtra("days", days);
							i.putExtra("hours", hours);
							i.putExtra("minutes", minutes);

							// In and out bytes are added before scaling, so traffic is the total
							// for both directions.
							Double traffic = total_in + total_out;
							Double value;
							String prefix = "";

							// scale the traffic to a binary unit (B, KB, MB, ...)
							if (traffic < 1024) {
								// Below 1024 the raw byte count is shown with unit B.
								value = traffic;
								prefix = "B";
							} else {
								// exp is the whole number of times the traffic can be divided by
								// 1024. Example: 5,000,000 bytes gives a base-1024 log of about
								// 2.22, so exp is 2, the unit is MB and the value is about 4.77;
								// exp 1 maps to K, hence the index exp − 1.
								int exp = (int) (Math.log(traffic) / Math.log(1024));
								prefix = "" + ("KMGTPE").charAt(exp - 1) + "B";
								value = traffic / Math.pow(1024, exp);
							}

							// The value is a Double and is not rounded; formatting is left to the
							// receiver.
							i.putExtra("traffic", value);
							i.putExtra("traffic_unit", prefix);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Intent i = new Intent(Constants.OVERALL_OP);
				Log.e("OverAllStatistics failed");
				i.putExtra("error_text", "network_error");
				if (volleyError.networkResponse != null) {
					Log.e("OverAllStatistics failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);
				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(stringRequest);
	}

	/**
	 * Posts the email to the recovery endpoint and broadcasts PASSWORD_RECOVERY_OP. This endpoint
	 * replies with a boolean success and errors keyed msg, unlike the status and message format
	 * used elsewhere.
	 */
	public void PasswordRecovery(final String email) {
		Log.i("PasswordRecovery started");
		JSONObject passwordRecoveryJSON = new JSONObject();

		try {
			passwordRecoveryJSON = JSONBuilder.createPasswordRecovery(email);
			Log.i("PasswordRecovery request: " + passwordRecoveryJSON.toString() + " URL:" + Constants.PASSWORD_RECOVERY_API);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.PASSWORD_RECOVERY_API, passwordRecoveryJSON, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Intent i = new Intent(Constants.PASSWORD_RECOVERY_OP);
				try {
					Log.d("PasswordRecovery response: " + jsonObject.toString());
					boolean success = jsonObject.getBoolean("success");
					if(!success) {
						JSONArray errors = jsonObject.getJSONArray("errors");
						// The messages overwrite one another, so the last error's msg is the one
						// delivered.
						for (int j = 0; j < errors.length(); j++) {
							JSONObject err = errors.getJSONObject(j);
							i.putExtra("error", true);
							i.putExtra("error_text", err.getString("msg"));
						}
					} else {
						i.putExtra("error", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Intent i = new Intent(Constants.PASSWORD_RECOVERY_OP);
						Log.e("PasswordRecovery failed");
						i.putExtra("error_text", "network_error");

						if (volleyError.networkResponse != null) {
							Log.e("PasswordRecovery failed response: " + new String(volleyError.networkResponse.data));
							try {

								NetworkResponse response = volleyError.networkResponse;
								JSONObject obj = new JSONObject(new String(response.data));

								String message = obj.getJSONObject("error").getString("message");

								i.putExtra("error_text", message);

							} catch (JSONException e) {
								e.printStackTrace();
								i.putExtra("error", true);
								i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
							}
						}

						i.putExtra("error", true);
						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * Loads the account's trial flag and traffic allowance, saves them in shared preferences and
	 * broadcasts ACCOUNT_INFO_OP with the MB figures and the fromUpgrade flag passed back
	 * unchanged.
	 */
	public void AccountInfo(Context context, final boolean fromUpgrade) {
		Log.i("AccountInfo started");
		Log.i("AccountInfo request: " + Constants.ACCOUNT_INFO_API);
		NewStringRequest request = new NewStringRequest(context, Request.Method.GET, Constants.ACCOUNT_INFO_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.d("AccountInfo response: " + s);
				try {
					JSONObject response = new JSONObject(s);
					if (response.getString("status").equals("success")) {
						JSONObject data = response.getJSONObject("data");

						boolean isTrial = data.getBoolean("is_trial_account");
						int mb_allowed = data.getInt("traffic_mb_allowed");
						int mb_left = data.getInt("traffic_mb_left");

						// The trial flag is written with commit, which blocks until saved, while
						// the MB figures use apply and are written in the background, stored as
						// strings.
						ctx.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(Constants.SHARED_PREFS_ISTRIAL, isTrial).commit();
						ctx.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(Constants.SHARED_PREFS_MAX_DATA, String.valueOf(mb_allowed)).apply();
						ctx.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(Constants.SHARED_PREFS_REMAINING_DATA, String.valueOf(mb_left)).apply();

						// This broadcast is sent only when status is success; any other status
						// ends the callback without one.
						Intent i = new Intent(Constants.ACCOUNT_INFO_OP);
						i.putExtra("mb_allowed", mb_allowed);
						i.putExtra("mb_left", mb_left);
						i.putExtra("error", false);
						i.putExtra("from_upgrade", fromUpgrade);
						ctx.sendBroadcast(i);
					}
				} catch (JSONException e) {
					Intent i = new Intent(Constants.ACCOUNT_INFO_OP);
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					ctx.sendBroadcast(i);
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// On failure nothing is written to shared preferences, so the stored account
				// values stay as they were.
				Intent i = new Intent(Constants.ACCOUNT_INFO_OP);
				Log.e("AccountInfo failed");
				i.putExtra("error_text", "network_error");
				if (volleyError.networkResponse != null) {
					Log.e("AccountInfo failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);
				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(request);
	}

	/**
	 * Checks the stored token and broadcasts TOKEN_INFO_OP with validity, email, expiry and IP
	 * address; it also saves the email and registers the user with the Intercom client.
	 */
	public void TokenInfo(Context context) {
		Log.i("TokenInfo started");
		Log.i("TokenInfo request: " + Constants.TOKEN_INFO_API);
		NewStringRequest stringRequest = new NewStringRequest(context, StringRequest.Method.GET, Constants.TOKEN_INFO_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Intent i = new Intent(Constants.TOKEN_INFO_OP);
				i.setPackage(ctx.getPackageName());
				Log.d("TokenInfo response: " + s);
				try {
					JSONObject response = new JSONObject(s);
					boolean valid = response.getBoolean("valid");
					String email = response.getString("email");
					String expires = response.getString("expires");
					String ip_address = response.getString("ip_address");

					i.putExtra("valid", valid);
					i.putExtra("email", email);
					i.putExtra("expires", expires);
					i.putExtra("ip_address", ip_address);
					i.putExtra("error", false);

					ctx.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(Constants.SHARED_PREFS_USER_MAIL, email).commit();
					// The user id is the stored VPN user name, or empty if none has been saved.
					String vpn_user = ctx.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE).getString(Constants.SHARED_PREFS_VPN_USR, "");

					// Registration runs only after all four fields parsed, and before the
					// broadcast.
					Intercom.client().registerIdentifiedUser(new Registration().withEmail(email).withUserId(vpn_user));

				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A failed check leaves the stored email and the Intercom registration unchanged.
				Intent i = new Intent(Constants.TOKEN_INFO_OP);
				Log.e("TokenInfo failed");
				i.putExtra("error_text", "network_error");
				if (volleyError.networkResponse != null) {
					Log.e("TokenInfo failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);
				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(stringRequest);
	}

	/**
	 * Reports a purchase to the upgrade endpoint, with the token in the query, and broadcasts
	 * UPGRADE_ACCOUNT_OP.
	 */
	public void upgradeAccount(final String productId, final String orderNumber, final String productToken, final String purchaseTime) {
		Log.i("UpgradeAccount started");
		JSONObject upgradeJSON = new JSONObject();

		try {
			// createUpgradeAccount takes the purchase time second, so the argument order differs
			// from this method's parameter order.
			upgradeJSON = JSONBuilder.createUpgradeAccount(productId, purchaseTime, orderNumber, productToken);
			Log.i("UpgradeAccount request: " + upgradeJSON.toString() + " URL:" + Constants.UPGRADE_ACCOUNT_API);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.UPGRADE_ACCOUNT_API + "?api_key=" + getToken(), upgradeJSON, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Intent i = new Intent(Constants.UPGRADE_ACCOUNT_OP);
				try {
					Log.d("UpgradeAccount response: " + jsonObject.toString());
					if(jsonObject.getString("status").equals("error")) {
						i.putExtra("error", true);
						// This endpoint's error text sits at the top level under message.
						i.putExtra("error_text", jsonObject.getString("message"));
					} else i.putExtra("error", false);
				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Intent i = new Intent(Constants.UPGRADE_ACCOUNT_OP);
						Log.e("UpgradeAccount failed");
						i.putExtra("error_text", "network_error");

						if (volleyError.networkResponse != null) {
							Log.e("UpgradeAccount failed response: " + new String(volleyError.networkResponse.data));
							try {

								NetworkResponse response = volleyError.networkResponse;
								JSONObject obj = new JSONObject(new String(response.data));

								String message = obj.getJSONObject("error").getString("message");

								i.putExtra("error_text", message);

							} catch (JSONException e) {
								e.printStackTrace();
								i.putExtra("error", true);
								i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
							}
						}

						i.putExtra("error", true);
						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * Collects the app version, the OS release and the stored log lines, Base64-encodes the log,
	 * posts it with the user's message and reply value to the debug-log endpoint, then broadcasts
	 * DEBUG_LOG_OP.
	 */
	public void sendLog(Context context, final String message, final int reply) {
		Log.i("DebugLog started");
		String version = "";
		String os = "Android "+ Build.VERSION.RELEASE;
		String fullLog = "";

		try
		{
			PackageInfo packageinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// If the package is not found, the version stays empty and the log is still sent.
			version = packageinfo.versionName;
		}catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		LinkedList<String> logs = LogFragment.getLog(ctx);
		// A null or empty log is sent as an empty string.
		if(logs!=null && logs.size()>0) {
			for (String currentLog : logs) {
				// Each line is followed by a newline, so the joined text always ends with one when
				// there is at least one line.
				fullLog += currentLog;
				fullLog+="\n";
			}
		}

		// getBytes uses the platform default charset, and Base64.DEFAULT inserts line breaks into
		// the encoded text.
		String encodedText = Base64.encodeToString(fullLog.getBytes(), Base64.DEFAULT);
		JSONObject logJSON = new JSONObject();

		try {
			logJSON = JSONBuilder.createLog(os, version, encodedText, message, reply);
			Log.i("DebugLog request: " + logJSON.toString() + " URL:" + Constants.DEBUG_LOG_API);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Uses NewJsonObjectRequest with the caller's context, unlike the plain JsonObjectRequest
		// of login and registration.
		NewJsonObjectRequest jsonObjectRequest = new NewJsonObjectRequest(context, Request.Method.POST, Constants.DEBUG_LOG_API + "?api_key=" + getToken(), logJSON, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Intent i = new Intent(Constants.DEBUG_LOG_OP);
				try {
					Log.d("DebugLog response: " + jsonObject.toString());
					if(jsonObject.getString("status").equals("error")) {
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					} else i.putExtra("error", false);
				} catch (JSONException e) {
					e.printStackTrace();
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				}
				ctx.sendBroadcast(i);
			}
		},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Intent i = new Intent(Constants.DEBUG_LOG_OP);
						Log.e("DebugLog failed");
						i.putExtra("error_text", "network_error");

						if (volleyError.networkResponse != null) {
							Log.e("DebugLog failed response: " + new String(volleyError.networkResponse.data));
							try {

								NetworkResponse response = volleyError.networkResponse;
								JSONObject obj = new JSONObject(new String(response.data));

								String message = obj.getJSONObject("error").getString("message");

								i.putExtra("error_text", message);

							} catch (JSONException e) {
								e.printStackTrace();
								i.putExtra("error", true);
								i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
							}
						}

						i.putExtra("error", true);
						ctx.sendBroadcast(i);
					}
				});

		mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * Collects session stats for up to the last three months. It reads the month list and calls
	 * getStats once per chosen month with one shared stats list and the number of months, and
	 * getStats broadcasts SESSIONS_STATS_OP when all of them have answered.
	 */
	public void getMonths(final Context context) {
		final ArrayList<StatsObject> stats = new ArrayList<>();
		Log.i("GetLastVPN started");
		Log.i("GetLastVPN request: " + Constants.MONTHS_API);
		NewStringRequest request = new NewStringRequest(context, Request.Method.GET, Constants.MONTHS_API + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.d("GetLastVPN response: " + s);
				try {
					JSONObject response = new JSONObject(s);
					if (response.getString("status").equals("success")) {
						JSONArray data = response.getJSONArray("data");
						if(data!=null && data.length() >0) {
							// request the stats of at most the last three months
							if(data.length() == 1) {
								JSONObject cal = data.getJSONObject(0);
								String year = cal.getString("year");
								String month = cal.getString("month");
								getStats(context, stats, year, month, 1);
							} else {
								if(data.length() ==2) {
									// Both months are requested, each with months = 2.
									for(int j=0;j<data.length(); j++) {
										JSONObject cal = data.getJSONObject(j);
										String year = cal.getString("year");
										String month = cal.getString("month");
										getStats(context, stats, year, month, 2);
									}
								} else {
									// Starts three from the end to take the last three entries.
									// Example: five months give indices 2, 3 and 4, each requested
									// with months = 3.
									for(int j=data.length()-3;j<data.length(); j++) {
										JSONObject cal = data.getJSONObject(j);
										String year = cal.getString("year");
										String month = cal.getString("month");
										getStats(context, stats, year, month, 3);
									}
								}
							}
						} else {
							// An empty month list is reported as a success carrying the empty
							// stats list.
							Intent i = new Intent(Constants.SESSIONS_STATS_OP);
							i.putExtra("stats", stats);
							i.putExtra("error", false);
							ctx.sendBroadcast(i);
						}

					} else {
						Intent i = new Intent(Constants.SESSIONS_STATS_OP);
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
						ctx.sendBroadcast(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Intent i = new Intent(Constants.SESSIONS_STATS_OP);
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					ctx.sendBroadcast(i);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Intent i = new Intent(Constants.SESSIONS_STATS_OP);
				Log.e("GetLastVPN failed");
				// This path and the parse error path both broadcast SESSIONS_STATS_OP with error
				// set, so the receiver hears back even when no month is requested.
				i.putExtra("error_text", "network_error");
				if (volleyError.networkResponse != null) {
					Log.e("GetLastVPN failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);
				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(request);
	}

	/**
	 * Fetches one month's sessions, appends one StatsObject per session to the shared list and
	 * counts the reply in currentMonth; the list is broadcast when currentMonth reaches months.
	 */
	public void getStats(Context context, final ArrayList<StatsObject> stats, String year, String month, final int months) {
		// getMonths issues all its calls in one loop on the thread that delivers replies, so every
		// reset happens before the first reply increments the counter.
		currentMonth = 0;
		Log.i("GetSessions started");
		Log.i("GetSessions request: " + Constants.SESSIONS_BY_MONTH_API + "/" + year + "/" + month);
		NewStringRequest request = new NewStringRequest(context, Request.Method.GET, Constants.SESSIONS_BY_MONTH_API + "/" + year + "/" + month + "?api_key=" + getToken(), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.d("GetSessions response: " + s);
				try {
					JSONObject response = new JSONObject(s);
					if (response.getString("status").equals("success")) {
						JSONArray data = response.getJSONArray("data");
						if(data!=null && data.length()>0) {
							for (int j =0; j<data.length(); j++) {
								JSONObject statsJson = data.getJSONObject(j);

								StatsObject statsObject = new StatsObject();
								statsObject.setVpn_server(statsJson.getString("vpn_server"));
								statsObject.setStart_time(statsJson.getString("start_time"));
								statsObject.setSession_duration(statsJson.getLong("session_duration"));
								statsObject.setBytes_in(statsJson.getLong("bytes_in"));
								statsObject.setBytes_out(statsJson.getLong("bytes_out"));

								// Entries are appended in reply order, so the months appear in
								// whatever order their requests finish.
								stats.add(statsObject);
							}
						}
					}

					// broadcast once every requested month has answered
					currentMonth++;
					// Example: with months = 3, the third reply sends the list holding every
					// month's sessions. A reply whose status is not success still counts toward
					// the total.
					if (months==currentMonth) {
						Intent i = new Intent(Constants.SESSIONS_STATS_OP);
						Log.d("sending intent + stats size: "+stats.size());
						i.putExtra("stats", stats);
						i.putExtra("error", false);
						ctx.sendBroadcast(i);
					}
				} catch (JSONException e) {
					Intent i = new Intent(Constants.SESSIONS_STATS_OP);
					i.putExtra("error", true);
					i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					ctx.sendBroadcast(i);
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Intent i = new Intent(Constants.SESSIONS_STATS_OP);
				Log.e("GetSessions failed");
				i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
				if (volleyError.networkResponse != null) {
					Log.e("GetSessions failed response: " + new String(volleyError.networkResponse.data));
					try {

						NetworkResponse response = volleyError.networkResponse;
						JSONObject obj = new JSONObject(new String(response.data));

						String message = obj.getJSONObject("error").getString("message");

						i.putExtra("error_text", message);

					} catch (JSONException e) {
						e.printStackTrace();
						i.putExtra("error", true);
						i.putExtra("error_text", ctx.getString(R.string.register_error_something_went_wrong));
					}
				}

				i.putExtra("error", true);
				ctx.sendBroadcast(i);
			}
		});

		mRequestQueue.add(request);
	}
}
