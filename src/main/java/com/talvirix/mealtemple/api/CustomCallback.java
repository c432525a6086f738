package com.talvirix.mealtemple.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.ui.profile.LoginActivity;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns Retrofit JSON responses into CustomResponseListener calls: a JSON object body goes to
 * onSuccess, and everything else is reduced to an error message and HTTP code. Error bodies are
 * read as JSON, with "message" used first, then "error", each translated through
 * Constant.serviceLanguage when a translation exists. A 401 with neither usable field shows a
 * session-expired dialog instead of calling the listener.
 */
public class CustomCallback implements Callback<JsonElement> {

  private CustomResponseListener customResponseListener;
  private Context mContext;

  /**
   * On the session-expired path the context is cast to Activity and used for a dialog, so callers
   * that can receive a 401 need to pass an Activity.
   */
  public CustomCallback(Context context,CustomResponseListener customResponseListener) {
    this.customResponseListener = customResponseListener;
    this.mContext = context;
  }

  @Override
  public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
    String errorMessage = "";
    if (response.isSuccessful()) {
      JsonElement jsonObject = response.body();
      // A null body, a JSON null, an array or a primitive all give "Wrong Json Type!" together
      // with the HTTP status code.
      if (jsonObject != null && !jsonObject.isJsonNull() && jsonObject instanceof JsonObject) {

        Util.logDebug("logcallback", "c: " + jsonObject.getAsJsonObject());

        customResponseListener.onSuccess(jsonObject.getAsJsonObject());
      } else {
        customResponseListener.onError("Wrong Json Type!", response.code());
      }
    } else {
      // An unsuccessful response with no error body calls neither listener method.
      if (response.errorBody() != null) {
        ResponseBody errorBody = response.errorBody();
        Util.logDebug("dfkj", response.errorBody().toString());
        try {
          // Reads the whole error body into a string; the body can be read only once, so this
          // string is used for all the parsing below.
          String errorStr = errorBody.string();
          Util.logDebug("dfkj", errorBody.toString());
          Util.logDebug("error", errorStr);
          JSONObject errorJson = new JSONObject(errorStr);
          // A 401 whose body has "message", or an "error" other than "Unauthenticated.", is
          // reported like any other error; anything else ends the session.
          if (response.code() == 401) {
            if (errorJson.has("message")) {
              errorMessage = errorJson.getString("message");

              // Example: a "message" of "Invalid password" that is a key in serviceLanguage is
              // replaced by its mapped text, and an unmapped message is passed through unchanged.
              if (Constant.serviceLanguage.containsKey(errorMessage)) {
                String newMessage = Constant.serviceLanguage.get(errorMessage);
                customResponseListener.onError(newMessage, response.code());
              }else{
                customResponseListener.onError(errorMessage, response.code());
              }

              Util.logDebug("notTranslate", "onResponse: "+errorMessage);

            } else if (errorJson.has("error") && !errorJson.getString("error").equals("Unauthenticated.") ) {

              errorMessage = errorJson.getString("error");
              if (Constant.serviceLanguage.containsKey(errorMessage)) {
                String newMessage = Constant.serviceLanguage.get(errorMessage);
                customResponseListener.onError(newMessage, response.code());
              }else{
                customResponseListener.onError(errorMessage, response.code());
              }

              Util.logDebug("notTranslate", "onResponse: "+errorMessage);
            } else {
              // The listener is not called here; a blocking dialog takes over, and Util.start
              // records the "stop" state.
              errorMessage = mContext.getString(R.string.session_expired);
              popupSessionExpired(mContext, errorMessage);
              Util.start((Activity) mContext, "stop");
            }
          }
          else {
            if (errorJson.has("message")) {

              errorMessage = errorJson.getString("message");
              if (Constant.serviceLanguage.containsKey(errorMessage)) {
                String newMessage = Constant.serviceLanguage.get(errorMessage);
                customResponseListener.onError(newMessage, response.code());
              }else{
                customResponseListener.onError(errorMessage, response.code());
              }

              Util.logDebug("notTranslate", "onResponse: "+errorMessage);
            }
            else if (errorJson.has("error")) {

              errorMessage = errorJson.getString("error");
              if (Constant.serviceLanguage.containsKey(errorMessage)) {
                String newMessage = Constant.serviceLanguage.get(errorMessage);
                customResponseListener.onError(newMessage, response.code());
              }else{
                customResponseListener.onError(errorMessage, response.code());
              }

              Util.logDebug("notTranslate", "onResponse: "+errorMessage);
            }
            else {
              // Neither field is present, so a generic localized message is reported with the HTTP
              // code.
              errorMessage = mContext.getString(R.string.unexpected_problem);
              customResponseListener.onError(errorMessage, response.code());
            }
          }
          // Records the final message shown for every branch above; it is skipped when parsing
          // throws.
          Util.firebaseAnalytics(mContext, Constant.ERROR_MESSAGE, errorMessage);

        } catch (JSONException e) {
          e.printStackTrace();
          Log.e("jfgdf"+e.getClass().getName(), "" + e.getMessage());
          errorMessage = mContext.getString(R.string.unexpected_problem);
          customResponseListener.onError(errorMessage, response.code());
        } catch (IOException e1) {
          Log.e(e1.getClass().getName(), "" + e1.getMessage());
          errorMessage = mContext.getString(R.string.unexpected_problem);
          customResponseListener.onError(errorMessage, response.code());
        }
      }
    }

  }

  @Override
  public void onFailure(Call<JsonElement> call, Throwable throwable) {
    // A transport failure has no HTTP status, so 500 is reported; the throwable's message may be
    // null.
    customResponseListener.onError(throwable.getMessage(), 500);
  }

  private void popupSessionExpired(final Context context, String message) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setMessage(message);
    dialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        // Saved strings are cleared first, then the login screen opens with isExpired set, and the
        // NEW_TASK and CLEAR_TASK flags remove the existing back stack.
        Util.clearString(context);
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("isExpired", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
      }
    });

    AlertDialog alertDialog = dialog.create();
    // The dialog cannot be dismissed by an outside touch or the back key, so OK is the only way
    // out and always leads to login.
    alertDialog.setCanceledOnTouchOutside(false);
    alertDialog.setCancelable(false);

    alertDialog.show();
  }
}
