package com.pelvitec.Z7.common.util;

import android.text.Html;

/**
 * Turns an HTML mail body into plain text.
 */
public final class HtmlUtils
{
	private HtmlUtils() { }

	/**
	 * The text of the HTML with its tags removed and entities decoded; style and script contents
	 * are dropped.
	 */
	public static String toPlainText(String html)
	{
		if (html == null)
		{
			return null;
		}
		String stripped = html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", "");
		return Html.fromHtml(stripped, Html.FROM_HTML_MODE_LEGACY).toString();
	}

	public static String stripTags(String html)
	{
		return toPlainText(html);
	}

	public static String htmlToText(String html)
	{
		return toPlainText(html);
	}

	public static String convertToPlainText(String html)
	{
		return toPlainText(html);
	}
}
