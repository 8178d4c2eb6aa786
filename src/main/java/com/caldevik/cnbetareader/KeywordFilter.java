/*
 * Hides articles and comments whose text contains any of a user-maintained set of keywords,
 * keeping the set and an on/off flag in a private SharedPreferences file named "keywords".
 * loadKeywords reads both into memory and records the Context, which setEnable later reuses, so
 * loadKeywords must come first. addKeyword, deleteKeyword and deleteAll change only the in-memory
 * set until saveKeywords writes it back as a JSON array string. While the flag is off, both filter
 * methods return their input list unchanged.
 */
package com.caldevik.cnbetareader;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.cnbetareader.data.Commentx;
import com.caldevik.common.page.Util;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class KeywordFilter {
    /**
     * Used both as the preferences file name and as the key holding the JSON keyword array; the
     * flag sits beside it under "enable".
     */
    private static final String KEY_WORDS = "keywords";
    private Context mContext;
    private HashSet<String> mKeywords = new HashSet<>();
    private boolean mKeywordEnable = false;

    public void loadKeywords(Context context) {
        mContext = context;
        SharedPreferences settings = context.getSharedPreferences(KEY_WORDS, Context.MODE_PRIVATE);
        mKeywordEnable = settings.getBoolean("enable", false);
        // Replaces the whole in-memory set, so keywords added but not yet saved are lost on
        // reload.
        mKeywords = getStringArrayPref(context, KEY_WORDS);
    }

    public void saveKeywords(Context context) {
        setStringArrayPref(context, KEY_WORDS, mKeywords);
        SharedPreferences settings = context.getSharedPreferences(KEY_WORDS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("enable", mKeywordEnable);
        editor.commit();
    }

    /**
     * Null or empty input is ignored; an empty keyword would match every text, since any string
     * contains the empty string.
     */
    public void addKeyword(String keyword) {
        if (keyword != null && !keyword.isEmpty()) {
            mKeywords.add(keyword);
        }
    }

    public void deleteKeyword(String keyword) {
        if (keyword != null && !keyword.isEmpty()) {
            mKeywords.remove(keyword);
        }
    }

    public void deleteAll() {
        mKeywords.clear();
    }

    /**
     * Writes the flag at once, unlike keyword edits; mContext is set only by loadKeywords, so
     * calling this first throws a NullPointerException.
     */
    public void setEnable(boolean enable) {
        mKeywordEnable = enable;
        SharedPreferences settings = mContext.getSharedPreferences(KEY_WORDS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("enable", mKeywordEnable);
        editor.commit();
        Util.Log("[KeywordFilter] change status : " + enable);
    }

    public boolean isEnable() {
        return mKeywordEnable;
    }

    /**
     * When enabled, returns a new list keeping only articles whose non-empty title contains no
     * keyword; null articles and articles with null or empty titles are dropped as well. A null or
     * empty input list is returned as is.
     */
    public ArrayList<ArticleSummary> filterSummaries(ArrayList<ArticleSummary> articles) {
        if (articles == null || articles.size() == 0) {
            Util.Log("[KeywordFilter] Empty articles list.");
            return articles;
        }
        if (mKeywordEnable) {
            ArrayList<ArticleSummary> filterArticles = new ArrayList<>();
            for (ArticleSummary article : articles) {
                if (article != null && article.title != null && !article.title.isEmpty()) {
                    if (!containKeywords(article.title)) {
                        filterArticles.add(article);
                    } else {
                        Util.Log("[KeywordFilter] filter : " + article.title);
                    }
                }
            }
            Util.Log("[KeywordFilter] before : " + articles.size() + " after : " + filterArticles.size());
            return filterArticles;
        } else {
            Util.Log("[KeywordFilter] skip articles filter");
            return articles;
        }
    }

    /**
     * Applies the same rule to comment text, including dropping null items and empty comments, but
     * logs no line for each removed comment.
     */
    public ArrayList<Commentx> filterComments(ArrayList<Commentx> comments) {
        if (mKeywordEnable) {
            ArrayList<Commentx> filterComments = new ArrayList<>();
            for (Commentx item : comments) {
                if (item != null && item.comment != null && !item.comment.isEmpty()) {
                    if (!containKeywords(item.comment)) {
                        filterComments.add(item);
                    }
                }
            }
            Util.Log("[KeywordFilter] before : " + comments.size() + " after : " + filterComments.size());
            return filterComments;

        } else {
            Util.Log("[KeywordFilter] skip comments filter");
            return comments;
        }
    }

    /**
     * Case-sensitive substring test that stops at the first hit; with keywords {"ab"}, "xaby"
     * matches and "AB" does not. An empty set never matches.
     */
    private boolean containKeywords(String str) {
        boolean matched = false;
        for (String key : mKeywords) {
            if (str.contains(key)) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    private void setStringArrayPref(Context context, String key, HashSet<String> values) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_WORDS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray array = new JSONArray();
        // HashSet iteration order is unspecified, so the stored array order may differ between
        // saves.
        for (String url : values) {
            array.put(url);
        }
        // An empty set stores null, which SharedPreferences treats as removing the key, so the
        // next read yields an empty set.
        if (!values.isEmpty()) {
            editor.putString(key, array.toString());
        } else {
            editor.putString(key, null);
        }
        editor.commit();
    }

    private HashSet<String> getStringArrayPref(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_WORDS, Context.MODE_PRIVATE);
        String json = prefs.getString(key, null);
        HashSet<String> urls = new HashSet<>();
        // A missing key or malformed JSON both give an empty set; the parse error is only printed.
        try {
            if (json != null) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    String url = array.optString(i);
                    urls.add(url);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urls;
    }
}
