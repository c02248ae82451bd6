/*
 * Base for commands whose answer's "body" is a JSON array: it walks the array in order and lets
 * the subclass turn each object into one item of the result list.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A command whose answer's "body" is a JSON array of objects, one item each.
 */
public abstract class JsonListCommand<P, T> extends NetworkCommand<P, List<T>> {

    protected JsonListCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected List<T> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // An empty array gives an empty list, which is still OK data.
            JSONArray items = new JSONObject(response.getBody()).getJSONArray("body");
            List<T> result = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                // An element that is not an object, or a parseItem failure, fails the whole list,
                // not just that item.
                result.add(parseItem(items.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * Subclasses read one array element; throwing JSONException here turns the command's result
     * into a plain ERROR.
     */
    protected abstract T parseItem(JSONObject item) throws JSONException;
}
