package app.fetch;

import app.html.StringUtils;
import app.media.compose.RetrofitClient;

import android.net.Uri;

import okhttp3.ResponseBody;

import retrofit2.Callback;

/**
 * Asks the audio URL service where a chapter's audio file is. The request is
 * "address/voice/book/chapter", with the fileset key as the "key" parameter for protected
 * filesets; the answer is JSON {"data":[{"path":url}]}.
 */
public class UrlFetcher
{
  private final String key;
  private final String address;
  private final boolean secure;

  /**
   * @param secure use https when the address names no scheme
   */
  public UrlFetcher(String key, String address, boolean secure)
  {
    this.key = key;
    this.address = address;
    this.secure = secure;
  }

  public void fetchUrl(String voice, String book, int chapter, Callback<ResponseBody> callback)
  {
    fetch(buildUri(voice, book, chapter).build().toString(), callback);
  }

  public void fetchProtectedUrl(String voice, String book, int chapter, Callback<ResponseBody> callback)
  {
    // The key goes in the query string as "key"; fetchUrl sends no key.
    fetch(buildUri(voice, book, chapter).appendQueryParameter("key", key).build().toString(), callback);
  }

  private Uri.Builder buildUri(String voice, String book, int chapter)
  {
    String base = StringUtils.nullToEmpty(address);
    if (!base.contains("://")) {
      base = (secure ? "https://" : "http://") + base;
    }
    // Each part becomes one encoded path segment: voice "V1", book "GEN" and chapter 3 give
    // ".../V1/GEN/3".
    return Uri.parse(base).buildUpon()
      .appendPath(voice)
      .appendPath(book)
      .appendPath(Integer.toString(chapter));
  }

  private void fetch(String url, Callback<ResponseBody> callback)
  {
    RetrofitClient.createAudioService().downloadStream(url).enqueue(callback);
  }
}
