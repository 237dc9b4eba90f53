/*
 * Static factories that each build a new JSONObject with a fixed set of keys for one kind of
 * server request: login, registration, password recovery, purchase upgrade and log upload. They
 * hold no state and only propagate JSONException from put.
 */
package com.veldera.tigervpn.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, реализующий единый формат сообщений
 * для взаимодействия с сервером
 */
public class JSONBuilder {

    /**
     * The username parameter is sent under the "email" key.
     */
    public static JSONObject createLogin(String username, String password) throws JSONException{
        JSONObject result = new JSONObject();
        result.put("email", username);
        result.put("password", password);
        return result;
    }

    public static JSONObject createRegister(String email, String first_name, String last_name) throws JSONException{
        JSONObject result = new JSONObject();
        result.put("email", email);
        result.put("first_name", first_name);
        result.put("last_name", last_name);
        return result;
    }

    public static JSONObject createRegisterNew(String email, String password) throws JSONException{
        JSONObject result = new JSONObject();
        result.put("email", email);
        result.put("password", password);
        return result;
    }

    public static JSONObject createPasswordRecovery(String email) throws JSONException{
        JSONObject result = new JSONObject();
        result.put("email", email);
        return result;
    }

    /**
     * The productToken argument is stored under the key "purchaseToken".
     */
    public static JSONObject createUpgradeAccount(String productId, String purchaseTime,
                                                  String orderNumber, String productToken) throws JSONException{
        JSONObject result = new JSONObject();
        result.put("productId", productId);
        result.put("purchaseTime", purchaseTime);
        result.put("orderNumber", orderNumber);
        result.put("purchaseToken", productToken);
        return result;
    }

    /**
     * The version goes under "appVersion", the text under "log", and the reply flag is sent as an
     * int rather than a boolean.
     */
    public static JSONObject createLog(String os, String version, String encodedText,
                                       String message, int reply) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("os", os);
        result.put("appVersion", version);
        result.put("log", encodedText);
        result.put("customerMessage", message);
        result.put("customerWantsReply", reply);
        return result;
    }

}
