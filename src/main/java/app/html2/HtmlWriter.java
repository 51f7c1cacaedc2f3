/*
 * Collects generated text in one StringBuilder that subclasses fill through the protected append
 * methods and read back with getResult. The newlines flag controls whether CRLF breaks are
 * written, and indenting also gates padding and the standalone break helpers.
 */
package app.html2;

import app.html.StringUtils;

public abstract class HtmlWriter {
	private boolean indenting = true;
	private boolean newlines = true;
	/**
	 * Set by newLine and cleared by each append, so ensureNewLine adds a break only when the last
	 * write was not newLine.
	 */
	private boolean lineEnded = false;
	private final StringBuilder buffer = new StringBuilder();

	public HtmlWriter() {
		buffer.setLength(0);
	}

	protected void newLine() {
		if (indenting && newlines) {
			buffer.append("\r\n");
			lineEnded = true;
		}
	}

	protected void ensureNewLine() {
		if (indenting && newlines && !lineEnded) {
			buffer.append("\r\n");
		}
	}

	protected void appendIndented(int indent, String text) {
		lineEnded = false;
		if (indenting && indent > 0) {
			// Two spaces per level: indent 3 formats an empty string to width 6; an indent of zero
			// or less skips padding.
			String padding = String.format("%" + (indent * 2) + "s", "");
			buffer.append(padding).append(text);
		} else {
			buffer.append(text);
		}
		if (newlines) {
			buffer.append("\r\n");
		}
	}

	protected void appendLine(String text) {
		buffer.append(text);
		lineEnded = false;
		if (newlines) {
			buffer.append("\r\n");
		}
	}

	protected void writeXmlHeader() {
		appendLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	}

	protected String wrapCdata(String text) {
		return "<![CDATA[" + text + "]]>";
	}

	protected void reset() {
		buffer.setLength(0);
	}

	protected String escape(String text) {
		return StringUtils.escapeHtml(text);
	}

	protected String getResult() {
		return buffer.toString();
	}

	public void setIndenting(boolean indenting) {
		this.indenting = indenting;
	}

	public void setNewlines(boolean newlines) {
		this.newlines = newlines;
	}
}
