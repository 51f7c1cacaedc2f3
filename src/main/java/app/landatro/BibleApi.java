/*
 * Describes five HTTP GET endpoints as a Retrofit interface; ApiClient turns it into a working
 * object whose calls resolve these relative paths against its base address. Every method takes a
 * header map, so callers attach their own headers to each request. Each method returns a Call that
 * is only sent when it is executed or enqueued.
 */
package app.landatro;

import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.scripture.landatro.response.BibleItem;
import org.renvaren.app.lib.scripture.landatro.response.BibleListResponse;
import org.renvaren.app.lib.scripture.landatro.response.BookListResponse;
import org.renvaren.app.lib.scripture.landatro.response.LanguageListResponse;
import org.renvaren.app.lib.scripture.landatro.response.PassageResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BibleApi {

    /**
     * The boolean is sent as "true" or "false" in the all_available parameter.
     */
    @GET("bibles")
    Call<BibleListResponse> listBibles(
            @Query("language_ranges[]") String languageRanges,
            @Query("all_available") boolean allAvailable,
            @HeaderMap Map<String, String> headers
    );

    /**
     * The int id is written into the path, e.g. 7 gives bibles/7.
     */
    @GET("bibles/{bibleId}")
    Call<BibleItem> getBible(
            @Path("bibleId") int bibleId,
            @HeaderMap Map<String, String> headers
    );

    /**
     * Null arguments drop their query parameters, and each entry in fields becomes its own
     * fields[] parameter.
     */
    @GET("languages")
    Call<LanguageListResponse> listLanguages(
            @Query("page_size") String pageSize,
            @Query("fields[]") List<String> fields,
            @Query("page_token") String pageToken,
            @Query("country") String country,
            @Query("bibles_available") boolean bibleFilesAvailable,
            @HeaderMap Map<String, String> headers
    );

    @GET("bibles/{bibleId}/books")
    Call<BookListResponse> listBooks(
            @Path("bibleId") int bibleId,
            @Query("canon") String canon,
            @HeaderMap Map<String, String> headers
    );

    // chapterId includes the book id e.g. "MAT.5"
    @GET("bibles/{bibleId}/passages/{passage}")
    Call<PassageResponse> getPassage(
            @Path("bibleId") int bibleId,
            @Path("passage") String chapterId,
            @Query("format") String format,
            @Query("include_headings") boolean includeHeadings,
            @Query("include_notes") boolean includeNotes,
            @HeaderMap Map<String, String> headers
    );
}
