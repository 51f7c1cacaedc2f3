/*
 * A callback pair for processed data; each method returns CONTINUE or TERMINATE to steer the
 * caller, and only handleResult may throw IOException.
 */
package app.audio;

import java.io.IOException;

public interface MediaProcessor {
	ProcessResult handleResult(Object processedData, ProcessContext ctx) throws IOException;
	ProcessResult handleError(Object unprocessedData, ProcessContext ctx, IOException e);
}
