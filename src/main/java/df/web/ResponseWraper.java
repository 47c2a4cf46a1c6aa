/*
 * Buffers character output written through getWriter in memory until writeAll copies it to the
 * real writer. Once getOutputStream is used, output goes straight to the wrapped response.
 */
package df.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 管理可以缓存的处理回应
 * 
 */
public class ResponseWraper extends HttpServletResponseWrapper {
	/**
	 * These fields form the local buffer that getWriter hands out.
	 */
	StringWriter sw;
	PrintWriter pw;

	public ResponseWraper(HttpServletResponse response) {
		super(response);
		sw = new StringWriter();
		pw = new PrintWriter(sw);
	}

	@Override
	public void flushBuffer() throws IOException {
		super.flushBuffer();
	}

	public String getResponseString() {
		pw.flush();
		sw.flush();
		return sw.toString();
	}

	boolean blHasFinished = false;

	/**
	 * After this call blHasFinished is true, so later getWriter calls return the real writer.
	 */
	public void writeAll() {
		if (blUsedOutputStream)
			return;
		pw.flush();
		String htmlContent = sw.toString();
		try {
			pw.close();
			sw.close();
			blHasFinished = true;
			super.getWriter().write(htmlContent);
		} catch (IOException e) {
		}
	}

	@Override
	public void reset() {
		if (!blUsedOutputStream) {
			pw.flush();
			sw.flush();
			// Emptying the local buffer keeps discarded output out of writeAll and
			// getResponseString.
			sw.getBuffer().setLength(0);
		}
		super.reset();
	}

	@Override
	public void resetBuffer() {
		if (!blUsedOutputStream) {
			pw.flush();
			sw.flush();
			sw.getBuffer().setLength(0);
		}
		super.resetBuffer();
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// 尚未输出且未使用输出流时，字符内容写入本地缓冲
		if (blHasFinished || blUsedOutputStream)
			return super.getWriter();
		return pw;
	}

	boolean blUsedOutputStream = false;

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		blUsedOutputStream = true;
		return super.getOutputStream();
	}

	// 缓存管理部分

	public boolean blNeedCache = false;
	/**
	 * The cache settings carried with the response; duration is in milliseconds and the key starts
	 * out empty.
	 */
	public long cacheDuration = 1000; // 缓存时间，毫秒
	public String cacheKey = ""; // 缓存时的KEY值
}
