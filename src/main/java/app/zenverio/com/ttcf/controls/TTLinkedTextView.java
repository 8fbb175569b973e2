/*
 * Shows HTML text in which each link turns red, has no underline, and reports its URL to a
 * listener instead of being opened.
 */
package app.zenverio.com.ttcf.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;

/**
 * 支持高亮和安卓的URL超链接,添加了一个文本颜色画笔
 */
public class TTLinkedTextView extends TextView {

	public TTLinkedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TTLinkedTextView(Context context) {
		super(context);
	}

	public TTLinkedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public interface OnLinkClickListener {
		void onLinkClicked(String url);
	}

	//设置链接
	public void setLink(String htmlLinkText, final OnLinkClickListener listener) {
		// LinkMovementMethod is what delivers taps to ClickableSpan; without it the custom spans
		// would never see a click.
		setText(Html.fromHtml(htmlLinkText));
		setTextColor(getResources().getColor(R.color.gray));
		setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = getText();
		if (text instanceof Spannable) {
			int end = text.length();
			final Spannable sp = (Spannable) getText();
			// The link spans and their positions are read from the original text before the copy's
			// spans are cleared, since clearing also drops the URLSpans that would open links by
			// default.
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();// should clear old spans
			// Each link gets a red colour span and a click span over the same range. A null
			// listener leaves the link tappable but inert.
			for (final URLSpan url : urls) {

				ClickableSpan span = new NoLineClickSpan() {
					@Override
					public void onClick(View widget) {
						if (listener != null) {
							listener.onLinkClicked(url.getURL());
						}
					}
				};
				ForegroundColorSpan span_color = new ForegroundColorSpan(Color.RED);
				style.setSpan(span_color, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				//添加自己的点击事件处理
				style.setSpan(span, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			setText(style);
		}
	}

	//去除链接下划线
	private class NoLineClickSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
		}

		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			// 去除下划线
			ds.setUnderlineText(false);
		}
	}
}
