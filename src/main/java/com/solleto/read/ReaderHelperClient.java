package com.solleto.read;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Each call opens its own Thrift socket to server:port with the binary protocol and closes it
 * afterwards, whether the call succeeds or not.
 */
public class ReaderHelperClient {
	/**
	 * Read on every call, so a change applies to the next request.
	 */
	public static String server="203.0.113.10";
	public static int port=7911;
	public static String formatBookUrl(String url){
		String rst="";
		TTransport transport = null;
		try {
			 transport = new TSocket(server,port);
			 TProtocol protocol = new TBinaryProtocol(transport);
			 ReadHelper.Client client=new ReadHelper.Client(protocol);
			 transport.open();
			 rst=client.formatBookUrl(url);
		} catch (TException e) {
			e.printStackTrace();
		} finally {
			// closed after a failed call too
			if (transport != null)
				transport.close();
		}
		// Only this call trims its result. A TException yields "".
		return rst.trim();
	}
	public static String indexDownload(String url){
		String rst="";
		TTransport transport = null;
		try {
			 transport = new TSocket(server,port);
			 TProtocol protocol = new TBinaryProtocol(transport);
			 ReadHelper.Client client=new ReadHelper.Client(protocol);
			 transport.open();
			 rst=client.indexDownload(url);
		} catch (TException e) {
			e.printStackTrace();
		} finally {
			// closed after a failed call too
			if (transport != null)
				transport.close();
		}
		// A TException yields "" rather than null, here and in the calls below.
		return rst;
	}
	public static String getParseRule(String url){
		String rst="";
		TTransport transport = null;
		try {
			 transport = new TSocket(server,port);
			 TProtocol protocol = new TBinaryProtocol(transport);
			 ReadHelper.Client client=new ReadHelper.Client(protocol);
			 transport.open();
			 rst=client.getParseRule(url);
		} catch (TException e) {
			e.printStackTrace();
		} finally {
			// closed after a failed call too
			if (transport != null)
				transport.close();
		}
		return rst;
	}
	public static String makeBook(String url){
		String rst="";
		TTransport transport = null;
		try {
			 transport = new TSocket(server,port);
			 TProtocol protocol = new TBinaryProtocol(transport);
			 ReadHelper.Client client=new ReadHelper.Client(protocol);
			 transport.open();
			 rst=client.makeBook(url);
		} catch (TException e) {
			e.printStackTrace();
		} finally {
			// closed after a failed call too
			if (transport != null)
				transport.close();
		}
		return rst;
	}
}
