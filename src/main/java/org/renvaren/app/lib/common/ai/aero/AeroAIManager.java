/*
 * Submits forced alignment of phrase text against an audio file and fetches the ASR language list
 * through the Aero REST service, with every request made asynchronously through Retrofit
 * callbacks. Each public request first checks the cached API token, and an expired or absent token
 * is replaced by a token request whose success continues with the original call. An alignment
 * uploads the audio and phrases, receives a task id, then polls the job status every five seconds
 * on a per-job scheduler until the job finishes, fails or is cancelled. Results and languages are
 * kept in fields and read through getTimingFileLines and getLanguages once the listener reports
 * "OK".
 */
package org.renvaren.app.lib.common.ai.aero;

import lang.BaseFragment;

import app.export.fragment.Fragment;
import app.export.fragment.FragmentList;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIParts;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.ResponseListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AeroAIManager extends AIManager {

  /**
   * Compared case-insensitively, so "pending" or "Pending" also counts as a job still running.
   */
  private static final String STATE_PENDING = "PENDING";
  private static final long TOKEN_LIFE = 1_200_000; // Token is requested again 20 minutes after it was obtained

  /**
   * Set by the first finished status reply that has results, and cleared at the start of each
   * sync, so getTimingFileLines returns nothing while a job runs.
   */
  private AeroAlignmentResponse mAlignmentResponse;
  /**
   * Set by cancel and reset by syncTextAndAudio; it is checked after a token arrives, after a task
   * id arrives and on each pending poll, and stopping at any of these points calls no listener
   * method.
   */
  private boolean mCancelled;
  /**
   * Null until a languages request succeeds, because requestAvailableLanguages clears it before
   * sending.
   */
  private BaseFragment mLangCodes;
  /**
   * Holds the scheduler of the newest job only; the poll callbacks of that job shut it down when
   * polling ends.
   */
  private ScheduledExecutorService mScheduler;
  /**
   * Id of the job being polled, read from callback threads to drop replies of older jobs; null
   * between jobs, so every late callback is dropped.
   */
  private volatile String mTaskId;
  /**
   * Milliseconds when this manager stored its token; 0 means it has not stored one since the last
   * expiry.
   */
  private long mTokenTime;

  public AeroAIManager(AIProvider aiProvider) {
    super(aiProvider);
  }

  /**
   * On success the task id string becomes the listener message; an HTTP error reports the error
   * body text or "HTTP <code>", and an IOException while reading that body goes to onFailure
   * instead of onResponseError.
   */
  private void forceAlignment(ForcedAlignmentRequest forcedAlignReq, MultipartBody.Part filePart, ResponseListener listener) {
    Map<String, RequestBody> body = forcedAlignReq.toPartMap();
    Call<AeroTaskResponse> call = getService().forceAlignment(getProvider().getAuthHeaders(), body, filePart);
    call.enqueue(new Callback<AeroTaskResponse>() {
      @Override
      public void onResponse(Call<AeroTaskResponse> call, Response<AeroTaskResponse> response) {
        try {
          if (! response.isSuccessful()) {
            String errMsg = response.errorBody() != null ? response.errorBody().string() : "HTTP " + response.code();
            listener.onResponseError("Force Alignment request failed: " + errMsg);
            return;
          }

          AeroTaskResponse data = response.body();
          if (data == null || ! data.hasTaskId()) {
            listener.onResponseError("Force Alignment failed: empty or invalid response.");
            return;
          }

          listener.onResponseSuccess(data.getTaskId());
        } catch (java.io.IOException ex) {
          listener.onFailure("Failed to read error/response body: " + ex.getMessage());
        }
      }

      @Override
      public void onFailure(Call<AeroTaskResponse> call, Throwable t) {
        // An unknown host gets a fixed message; any other throwable gives its message, or toString
        // when the message is null.
        listener.onFailure((t instanceof UnknownHostException) ? "Unable to connect to server." :
          (t.getMessage() != null) ? t.getMessage() : t.toString());
      }
    });
  }

  private void getAlignmentResults(String taskId, ResponseListener listener) {

    // Poll server every 5 seconds until done or cancelled.
    Runnable task = () -> pollAlignmentStatus(taskId, listener);
    // A new single-thread scheduler is made for each job and kept in mScheduler, which the poll
    // callbacks shut down; an earlier scheduler is shut down and its callbacks are ignored.
    if (mScheduler != null) {
      mScheduler.shutdown();
    }
    // The id is set before the new scheduler starts, so the first poll already matches it while
    // replies from the old scheduler's calls see a different id and return.
    mTaskId = taskId;
    mScheduler = Executors.newSingleThreadScheduledExecutor();
    // An initial delay of 0 polls at once, then every 5 seconds; shutdown stops later runs, but a
    // call already enqueued still delivers its callback.
    mScheduler.scheduleAtFixedRate(task, 0, 5, TimeUnit.SECONDS);
  }

  /**
   * For example, state "FAILED" gives "Force Alignment failed: FAILED", while a null state keeps
   * the generic message.
   */
  private static String getAlignmentStatusErrorMessage(AeroAlignmentResponse data) {
    String errMsg = "Force Alignment failed: empty or invalid response.";
    if (data.getState() != null) {
      errMsg = "Force Alignment failed: " + data.getState();
    }
    return errMsg;
  }

  /**
   * Two fragments give [[{key:k1,text:t1},{key:k2,text:t2}]]; null phrases give [[]], so the outer
   * list always holds exactly one inner list.
   */
  private List<List<Map<String, String>>> getPhrasesAsMap(FragmentList phrases) {
    List<List<Map<String, String>>> lstPhraseSegs = new ArrayList<>();

    // The phrases are sent nested within an outer list.
    List<Map<String, String>> lstPhrases = new ArrayList<>();
    lstPhraseSegs.add(lstPhrases);
    if (phrases != null) {
      for (Fragment phr : phrases) {
        Map<String, String> map = new HashMap<>();
        map.put("key", phr.getKey());
        map.put("text", phr.getText());
        lstPhrases.add(map);
      }
    }

    return lstPhraseSegs;
  }

  private AeroService getService() {
    return AeroApiClient.getAeroService(getProvider());
  }

  /**
   * A token is valid while younger than TOKEN_LIFE: obtained at T, it is valid at T+1,199,999 and
   * expired at T+1,200,000, when the key is cleared so the caller fetches a new one. Because
   * mTokenTime starts at 0, a key the provider already held counts as expired.
   */
  private boolean isApiTokenValid() {
    boolean isValid = false;
    if (getProvider().hasApiKey()) {
      if (System.currentTimeMillis() - mTokenTime < TOKEN_LIFE) {
        isValid = true;
      } else {
        getProvider().setApiKey(null);
        mTokenTime = 0;
      }
    }
    return isValid;
  }

  /**
   * A null state, or any state other than pending, counts as finished; a null state with no
   * results then reports the generic error.
   */
  private static boolean isPending(AeroAlignmentResponse apiResp) {
    String status = apiResp.getState();
    return STATE_PENDING.equalsIgnoreCase(status);
  }

  private void pollAlignmentStatus(String taskId, ResponseListener listener) {
    Call<AeroAlignmentResponse> call = getService().getAlignmentStatus(getProvider().getAuthHeaders(), taskId);
    call.enqueue(new Callback<AeroAlignmentResponse>() {
      @Override
      public void onResponse(Call<AeroAlignmentResponse> call, Response<AeroAlignmentResponse> response) {
        // Replies of a superseded job return without touching mScheduler, which by then belongs to
        // the newer job.
        if (! taskId.equals(mTaskId)) {
          return;
        }
        if (! response.isSuccessful() || response.body() == null) {
          mScheduler.shutdown();
          listener.onResponseError("Force Alignment Status Error: " + response.code());
          return;
        }

        AeroAlignmentResponse apiResp = response.body();
        // The null check keeps a later overlapping poll from replacing stored results, since a
        // status call may still be in flight after shutdown.
        if (! isPending(apiResp) && mAlignmentResponse == null) {
            // Job finished: shut down polling.
            mScheduler.shutdown();
            if (apiResp.hasResults()) {
                mAlignmentResponse = apiResp;
                listener.onResponseSuccess("OK");
            } else {
                String errMsg = getAlignmentStatusErrorMessage(apiResp);
                listener.onResponseError(errMsg);
            }
          return;
        }

        // Keep polling or shut down if cancelled.
        if (isCancelled()) {
          // A cancelled job stops polling without notifying the listener; otherwise a pending job
          // waits for the next scheduled poll.
          mScheduler.shutdown();
        }
      }

      @Override
      public void onFailure(Call<AeroAlignmentResponse> call, Throwable t) {
        if (! taskId.equals(mTaskId)) {
          return;
        }
        // Network failures stop polling and are reported to the listener.
        mScheduler.shutdown();
        listener.onFailure((t instanceof UnknownHostException) ? "Unable to connect to server." :
          (t.getMessage() != null) ? t.getMessage() : t.toString());
      }
    });
  }

  /**
   * Sends the provider's username and password as form fields rather than auth headers; on success
   * the access token string is the listener message.
   */
  private void requestAccessToken(ResponseListener listener) {
    Call<AeroTokenResponse> call = getService().getToken(getProvider().getUsername(), getProvider().getPassword());
    call.enqueue(new Callback<AeroTokenResponse>() {
      @Override
      public void onResponse(Call<AeroTokenResponse> call, Response<AeroTokenResponse> response) {
        try {
          if (! response.isSuccessful()) {
            String errMsg = response.errorBody() != null ? response.errorBody().string() : "HTTP " + response.code();
            listener.onResponseError("Token request failed: " + errMsg);
            return;
          }

          AeroTokenResponse data = response.body();
          if (data == null || ! data.hasAccessToken()) {
            listener.onResponseError("Token request failed: empty or invalid response.");
            return;
          }

          listener.onResponseSuccess(data.getAccessToken());
        } catch (java.io.IOException ex) {
          listener.onFailure("Failed to read error/response body: " + ex.getMessage());
        }
      }

      @Override
      public void onFailure(Call<AeroTokenResponse> call, Throwable t) {
        listener.onFailure((t instanceof UnknownHostException) ? "Unable to connect to server." :
          (t.getMessage() != null) ? t.getMessage() : t.toString());
      }
    });
  }

  private void requestLanguages(ResponseListener listener) {
    Call<List<AeroLanguage>> call = getService().getLanguages(getProvider().getAuthHeaders());
    call.enqueue(new Callback<List<AeroLanguage>>() {
      @Override
      public void onResponse(Call<List<AeroLanguage>> call, Response<List<AeroLanguage>> response) {
        // Both a failed status and an empty body report only the HTTP code.
        if (! response.isSuccessful() || response.body() == null) {
          listener.onResponseError("Request Languages Error: " + response.code());
          return;
        }

        List<AeroLanguage> data = response.body();
        // The list is stored before "OK" is reported, so getLanguages already returns it inside
        // the listener.
        saveLanguagesAsLangCodes(data);
        listener.onResponseSuccess("OK");
      }

      @Override
      public void onFailure(Call<List<AeroLanguage>> call, Throwable t) {
        listener.onFailure((t instanceof UnknownHostException) ? "Unable to connect to server." :
          (t.getMessage() != null) ? t.getMessage() : t.toString());
      }
    });
  }

  /**
   * Token failures go to listener, while the outcome of the alignment submit goes to
   * forceAlignListener.
   */
  private void requestTokenBeforeForceAlignment(ResponseListener listener,
                                                ForcedAlignmentRequest forcedAlignReq, MultipartBody.Part filePart
                                                , ResponseListener forceAlignListener) {
    requestAccessToken(new ResponseListener() {
      @Override
      public void onFailure(String message) {
        listener.onFailure(message);
      }

      @Override
      public void onResponseError(String message) {
        listener.onResponseError(message);
      }

      @Override
      public void onResponseSuccess(String message) {
        // Storing the key and its time lets later calls within TOKEN_LIFE skip the token request.
        getProvider().setApiKey(message);
        mTokenTime = System.currentTimeMillis();

        if (! isCancelled()) {
          forceAlignment(forcedAlignReq, filePart, forceAlignListener);
        }
      }
    });
  }

  private void requestTokenBeforeLanguages(ResponseListener listener) {
    requestAccessToken(new ResponseListener() {
      @Override
      public void onFailure(String message) {
        listener.onFailure(message);
      }

      @Override
      public void onResponseError(String message) {
        listener.onResponseError(message);
      }

      @Override
      public void onResponseSuccess(String message) {
        getProvider().setApiKey(message);
        mTokenTime = System.currentTimeMillis();

        requestLanguages(listener);
      }
    });
  }

  /**
   * Only entries with ASR support are kept, each added with its iso code as the first two
   * arguments and its name as the third; a null list leaves an empty, sorted result.
   */
  private void saveLanguagesAsLangCodes(List<AeroLanguage> lst) {
    mLangCodes = new BaseFragment();
    if (lst != null) {
      for (AeroLanguage aeroLang : lst) {
        if (aeroLang.isAsrSupported()) {
          mLangCodes.add(aeroLang.getIsoCode(), aeroLang.getIsoCode(), aeroLang.getName());
        }
      }
    }
    mLangCodes.sort();
  }

  /**
   * Only sets the flag; a request already sent still completes and is handled by its callback.
   */
  public void cancel() {
    mCancelled = true;
  }

  /** Gets the languages that are supported for speech to text. */
  public BaseFragment getLanguages() {
    return mLangCodes;
  }

  /**
   * Returns an empty list until a job finishes with results, then one line per result item in the
   * order the server sent them.
   */
  public List<String> getTimingFileLines() {
    List<String> lines = new ArrayList<>();
    if (mAlignmentResponse != null && mAlignmentResponse.hasResults()) {
      for (AeroAlignmentResultItem item : mAlignmentResponse.getResults()) {
        lines.add(item.getLineForTimingFile());
      }
    }
    return lines;
  }

  public boolean isCancelled() {
    return mCancelled;
  }

  /**
   * Gets the languages that are supported for speech to text.
   * Result available in getLanguages().
   *
   *  @param listener Listener callback.  listener.onResponseSuccess() is called with "OK" if successful.
   *                  listener.onResponseError() is called with errMsg if unsuccessful.
   */
  public void requestAvailableLanguages(ResponseListener listener) {
    // Cleared so that getLanguages returns null until this request succeeds; after an error it
    // stays null.
    mLangCodes = null;
    if (isApiTokenValid()) {
      requestLanguages(listener);
    } else {
      requestTokenBeforeLanguages(listener);
    }
  }

  /**
   * Aligns the phrases with the audio file.  Results available in getTimingFileLines().
   *
   *  @param phrases Collection of phrases with key and text for each.
   *  @param audioFilepath Full pathname to the audio file.
   *  @param mmsLang MMS language code.
   *  @param listener Listener callback.  listener.onResponseSuccess() is called with "OK" if successful.
   *                  listener.onResponseError() is called with errMsg if unsuccessful.
   */
  public void syncTextAndAudio(FragmentList phrases, String audioFilepath, String mmsLang, ResponseListener listener) {

    List<List<Map<String, String>>> phrSegs = getPhrasesAsMap(phrases);

    mAlignmentResponse = null;
    mCancelled = false;
    // Clearing the id before shutting down the old scheduler makes any late reply of the previous
    // job return at once.
    mTaskId = null;
    if (mScheduler != null) {
      mScheduler.shutdown();
    }
    // Romanize and s3_upload are always sent as false.
    final ForcedAlignmentRequest forcedAlignReq = new ForcedAlignmentRequest(false, false, mmsLang, phrSegs);
    // The audio file is sent as the multipart part named "files".
    final MultipartBody.Part filePart = AIParts.file("files", new File(audioFilepath));
    final ResponseListener forceAlignListener = new ResponseListener() {
      @Override
      public void onFailure(String message) {
        listener.onFailure(message);
      }

      @Override
      public void onResponseError(String message) {
        listener.onResponseError(message);
      }

      @Override
      public void onResponseSuccess(String message) {
        // Have task id.
        if (! isCancelled()) {
          // The task id starts polling, and the listener's final "OK" or error comes from the
          // polling replies.
          getAlignmentResults(message, listener);
        }
      }
    };

    if (isApiTokenValid()) {
      forceAlignment(forcedAlignReq, filePart, forceAlignListener);
    } else {
      requestTokenBeforeForceAlignment(listener, forcedAlignReq, filePart, forceAlignListener);
    }
  }
}
