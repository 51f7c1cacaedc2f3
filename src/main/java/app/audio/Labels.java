/*
 * Holds four text pieces: header, footer, left and right. The constructor sets each to "", and
 * each setter turns null into "", so none of these fields ever holds null.
 */
package app.audio;

public class Labels
{
	private String header;
	private String footer;
	private String leftText;
	private String rightText;

	public Labels ()
	{
		this.header = "";
		this.footer = "";
		this.leftText = "";
		this.rightText = "";
	}

	public void setRightText (String text)
		{ this.rightText = (text != null) ? text : ""; }

	public void setLeftText (String text)
		{ this.leftText = (text != null) ? text : ""; }

	public void setHeader (String text)
		{ this.header = (text != null) ? text : ""; }

	public void setFooter (String text)
		{ this.footer = (text != null) ? text : ""; }
}
