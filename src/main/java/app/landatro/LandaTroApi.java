/*
 * Wraps the Bible endpoints for the rest of the app: each fetch method enqueues an asynchronous
 * call carrying the app-key header, stores the decoded result in an instance field and reports
 * through a LandaTroCallback. The callback gets "OK", "NO_CONTENT", passage text or an error
 * message. The getters return whatever the last finished callback stored, so they should be read
 * after onResponseSuccess rather than right after a fetch call. Languages arrive page by page into
 * one list that is sorted and stored after the last page. USFM text can also be parsed and
 * converted locally without any request.
 */
package app.landatro;

import app.html.StringUtils;
import app.zaltavel.UsfmParser;
import usfm.Chapter;
import usfm.UsfmConverter;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.scripture.landatro.response.BibleItem;
import org.renvaren.app.lib.scripture.landatro.response.BibleListResponse;
import org.renvaren.app.lib.scripture.landatro.response.BookListResponse;
import org.renvaren.app.lib.scripture.landatro.response.LanguageItem;
import org.renvaren.app.lib.scripture.landatro.response.LanguageListResponse;
import org.renvaren.app.lib.scripture.landatro.response.PassageResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LandaTroApi {

    /**
     * Sent as the x-yvp-app-key header on every request built by this class; null until setAppKey
     * is called.
     */
    private String appKey;

    /**
     * Set by fetchBible: the decoded bible on success, null after any error or failure.
     */
    private BibleItem currentBible = null;
    /**
     * Starts as an empty immutable list and is replaced on each fetchBibles reply, with an empty
     * list whenever the reply is not usable.
     */
    private List<BibleItem> bibles = Collections.emptyList();
    /**
     * Raw list left null until a books reply arrives; fetchBooks does not reset it on errors.
     */
    private List books;
    private List<LanguageItem> languages = Collections.emptyList();
    private List<LanguageItem> defaultList = Collections.emptyList();
    private final Map cache = new HashMap<String, List<String>>();

    /**
     * Only the two-character sequence backslash-quote is rewritten, so a lone backslash stays;
     * null and empty input are returned unchanged, e.g. a\"b becomes a"b.
     */
    private static String unescapeQuotes(String input) {
        // Convert escaped \" back to "
        if (input == null || input.isEmpty()) {
            return input;
        } else {
            return input.replace("\\\"", "\"");
        }
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * A new map per call holding only the app-key header; Retrofit adds each entry as a request
     * header.
     */
    public Map buildHeaders() {
        Map headers = new HashMap<String, String>();
        headers.put("x-yvp-app-key", getAppKey());
        return headers;
    }

    public BibleItem getCurrentBible() {
        return currentBible;
    }

    public List<BibleItem> getBibles() {
        return bibles;
    }

    public List getBooks() {
        return books;
    }

    public List<LanguageItem> getLanguages() {
        return languages;
    }

    /**
     * Works offline and synchronously: the parsed chapter from buildPassageRequest is handed to a
     * new UsfmConverter and its list returned.
     */
    public List getPassageParts(int bibleId, String usfm) {
        Chapter ast = buildPassageRequest(bibleId, usfm);
        UsfmConverter converter = new UsfmConverter();
        return converter.convertChapter(ast);
    }

    /**
     * A fresh parser per call gets bibleId through setTextWidth before the whole string is parsed,
     * then its document is returned; no request is sent.
     */
    public Chapter buildPassageRequest(int bibleId, String usfm) {
        UsfmParser parser = new UsfmParser();
        parser.setTextWidth(bibleId);
        parser.parseString(usfm);
        return parser.getDocument();
    }

    /**
     * The call runs asynchronously, so currentBible changes only when the callback fires; a 2xx
     * reply with a body stores it and reports "OK", anything else clears it before reporting.
     */
    public void fetchBible(int bibleId, LandaTroCallback callback) {
        BibleApi api = getBibleApi();
        api.getBible(bibleId, buildHeaders()).enqueue(new Callback<BibleItem>() {
            @Override
            public void onResponse(Call<BibleItem> call, Response<BibleItem> response) {
                if (response.isSuccessful() && response.body() != null) {
                    setCurrentBible(response.body());
                    callback.onResponseSuccess("OK");
                } else {
                    setCurrentBible(null);
                    callback.onResponseError("Request Bible Error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<BibleItem> call, Throwable t) {
                setCurrentBible(null);
                callback.onFailure(describeError(t));
            }
        });
    }

    /**
     * negotiateLanguageRange is sent as the all_available flag; every outcome other than a usable
     * list leaves bibles empty, so callers never see a list from an earlier request after a
     * failure.
     */
    public void fetchBibles(String languageRange, boolean negotiateLanguageRange, LandaTroCallback callback) {
        BibleApi api = getBibleApi();
        api.listBibles(languageRange, negotiateLanguageRange, buildHeaders()).enqueue(new Callback<BibleListResponse>() {
            @Override
            public void onResponse(Call<BibleListResponse> call, Response<BibleListResponse> response) {
                // Checked before isSuccessful because Retrofit gives a 204 reply a null body,
                // which would otherwise fall into the error branch with code 204.
                if (response.code() == 204) {
                    setBibles(Collections.emptyList());
                    callback.onResponseSuccess("NO_CONTENT");
                } else if (response.isSuccessful() && response.body() != null) {
                    BibleListResponse bibleListResponse = response.body();
                    List<BibleItem> data = bibleListResponse.getData();
                    if (data != null) {
                        setBibles(data);
                        callback.onResponseSuccess("OK");
                    } else {
                        setBibles(Collections.emptyList());
                        callback.onResponseError("Request Bibles Error: Missing 'data' in response.");
                    }
                } else {
                    setBibles(Collections.emptyList());
                    callback.onResponseError("Request Bibles Error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<BibleListResponse> call, Throwable t) {
                setBibles(Collections.emptyList());
                callback.onFailure(describeError(t));
            }
        });
    }

    /**
     * Unlike the other fetches, an HTTP error or network failure keeps the previous books list,
     * while a reply without data sets it to null.
     */
    public void fetchBooks(int bibleId, String canon, LandaTroCallback callback) {
        BibleApi api = getBibleApi();
        api.listBooks(bibleId, canon, buildHeaders()).enqueue(new Callback<BookListResponse>() {
            @Override
            public void onResponse(Call<BookListResponse> call, Response<BookListResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    BookListResponse bookListResponse = response.body();
                    setBooks(bookListResponse.getData());
                    if (getBooks() != null) {
                        callback.onResponseSuccess("OK");
                    } else {
                        callback.onResponseError("Request Books Error: Missing 'data' in response.");
                    }
                } else {
                    callback.onResponseError("Request Books Error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<BookListResponse> call, Throwable t) {
                callback.onFailure(describeError(t));
            }
        });
    }

    /**
     * Clears languages at once, then starts paging with a null token, which Retrofit leaves out of
     * the query, and a fresh list shared by all pages.
     */
    public void fetchLanguages(String country, boolean includeFields, LandaTroCallback callback) {
        this.languages = Collections.emptyList();
        List<LanguageItem> collected = new ArrayList<>();
        fetchLanguages(country, includeFields, null, collected, callback);
    }

    public void fetchPassage(int bibleId, String usfm, int chapter, LandaTroCallback callback) {
        // A positive chapter is appended as a number, e.g. "MAT" and 5 give "MAT.5"; zero or a
        // negative chapter asks for "MAT.INTRO".
        String passageId = chapter > 0 ? usfm + "." + chapter : usfm + ".INTRO";
        BibleApi api = getBibleApi();
        // Asks for HTML with headings and notes; on success the callback receives the unescaped
        // content itself instead of "OK".
        Call<PassageResponse> call = api.getPassage(bibleId, passageId, "html", true, true, buildHeaders());
        call.enqueue(new Callback<PassageResponse>() {
            @Override
            public void onResponse(Call<PassageResponse> call, Response<PassageResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    PassageResponse passageResponse = response.body();
                    String content = passageResponse.getContent();
                    if (content != null) {
                        String cleaned = cleanPassageContent(content);
                        callback.onResponseSuccess(cleaned);
                    } else {
                        callback.onResponseError("Request Passage Error: Missing 'content' in response.");
                    }
                } else {
                    callback.onResponseError("Request Passage Error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<PassageResponse> call, Throwable t) {
                callback.onFailure(describeError(t));
            }
        });
    }

    static String cleanPassageContent(String input) {
        return unescapeQuotes(input);
    }

    private BibleApi getBibleApi() {
        return ApiClient.getBibleApi();
    }

    /**
     * A host lookup failure gets a fixed message; otherwise the throwable's message is used, or
     * its toString when the message is null.
     */
    private static String describeError(Throwable t) {
        String message;
        if (t instanceof UnknownHostException) {
            message = "Unable to connect to server.";
        } else if (t.getMessage() != null) {
            message = t.getMessage();
        } else {
            message = t.toString();
        }
        return message;
    }

    // Requests one page of languages and follows the next page token until all pages are collected
    private void fetchLanguages(String country, boolean includeFields, String pageToken, List<LanguageItem> collected, LandaTroCallback callback) {
        BibleApi api = getBibleApi();
        List<String> fields = null;
        String pageSize = null;
        // Without includeFields both pageSize and fields stay null and are left out of the query;
        // with a country, speaking_population is also requested because it becomes the sort key.
        if (includeFields) {
            if (StringUtils.isNotEmpty(country)) {
                fields = Arrays.asList("id", "display_names", "speaking_population");
            } else {
                fields = Arrays.asList("id", "display_names");
            }
            pageSize = "*";
        }
        api.listLanguages(pageSize, fields, pageToken, country, true, buildHeaders()).enqueue(new Callback<LanguageListResponse>() {
            @Override
            public void onResponse(Call<LanguageListResponse> call, Response<LanguageListResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    LanguageListResponse languageListResponse = response.body();
                    List<LanguageItem> data = languageListResponse.getData();
                    if (data != null) {
                        // Each page is appended to the shared list in arrival order.
                        collected.addAll(data);
                        String nextToken = languageListResponse.getNextPageToken();
                        if (StringUtils.isNotEmpty(nextToken)) {
                            // The next page is requested from inside this callback, so pages are
                            // fetched one after another and the caller hears nothing until the
                            // last one.
                            fetchLanguages(country, includeFields, nextToken, collected, callback);
                        } else {
                            // With a country the list is ordered by population, otherwise by
                            // localized name; only then is it published.
                            if (StringUtils.isNotEmpty(country)) {
                                sortBySpeakingPopulation(collected);
                            } else {
                                sortByLocalizedName(collected);
                            }
                            setLanguages(collected);
                            callback.onResponseSuccess("OK");
                        }
                    } else {
                        // A failure on any page discards the pages already collected and leaves
                        // languages empty.
                        setLanguages(Collections.<LanguageItem>emptyList());
                        callback.onResponseError("Request Languages Error: Missing 'data' in response.");
                    }
                } else {
                    setLanguages(Collections.<LanguageItem>emptyList());
                    callback.onResponseError("Request Languages Error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<LanguageListResponse> call, Throwable t) {
                setLanguages(Collections.<LanguageItem>emptyList());
                callback.onFailure(describeError(t));
            }
        });
    }

    private void setCurrentBible(BibleItem bibleItem) {
        currentBible = bibleItem;
    }

    private void setBibles(List<BibleItem> bibleItems) {
        bibles = bibleItems;
    }

    private void setBooks(List bookItems) {
        books = bookItems;
    }

    private void setLanguages(List<LanguageItem> languageItems) {
        languages = languageItems;
    }

    private static void sortByLocalizedName(List<LanguageItem> languageItems) {
        languageItems.sort(Comparator.comparing(LanguageItem::getLocalizedLanguageName, String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Largest population first, with ties broken by id and null ids last; e.g. (a, 900), (b, 900),
     * (c, 500) sorts as a, b, c even if received as c, b, a.
     */
    private static void sortBySpeakingPopulation(List<LanguageItem> languageItems) {
        languageItems.sort(Comparator
                .comparingLong(LanguageItem::getSpeakingPopulation).reversed()
                .thenComparing(LanguageItem::getId, Comparator.nullsLast(String::compareTo)));
    }
}
