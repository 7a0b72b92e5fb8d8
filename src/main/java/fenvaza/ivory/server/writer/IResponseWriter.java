package fenvaza.ivory.server.writer;

import java.nio.ByteBuffer;

/**
 * Every method takes the response as a plain Object, so an implementation must cast it to its own
 * response type.
 */
public interface IResponseWriter {
	/**
	 * 写入响应内容。
	 * @param response 响应对象。
	 * @param result 要写入响应的内容。
	 */
	public void writeResponse(Object response, ByteBuffer result);
			
	/**
	 * 写入响应的标题头
	 * @param response 响应对象。
	 * @param value 要写入的标题头值。
	 */
	public void writeHeader(Object response, String value);
					
	/**
	 * 设置响应码。
	 * @param response 要设置状态码的响应。
	 * @param code 要写入响应的状态码。
	 */
	public void setStatusCode(Object response, int code);
}
