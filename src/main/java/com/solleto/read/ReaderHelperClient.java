package com.solleto.read;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Each call opens its own Thrift socket to server:port with the binary protocol and closes it
 * afterwards.
 */
public class ReaderHelperClient {
	/**
	 * Read on every call, so a change applies to the next request.
	 */
	public static String server="203.0.113.10";
	public static int port=7911;
	public static String formatBookUrl(String url){
		String rst="";
		try {
			 TTransport transport;
			 transport = new TSocket(server,port);
			 TProtocol protocol = new TBinaryProtocol(transport);
			 ReadHelper.Client client=new ReadHelper.Client(protocol);
			 transport.open();
			 rst=client.formatBookUrl(url);
			 transport.close();
		} catch (TException e) {
			e.printStackTrace();
		}
		// Only this call trims its result. A TException yields "".
		return rst.trim();
	}
	public static String indexDownload(String url){
		String rst="";
		try {
			 TTransport transport;
			 transport = new TSocket(server,port);
			 TProtocol protocol = new TBinaryProtocol(transport);
			 ReadHelper.Client client=new ReadHelper.Client(protocol);
			 transport.open();
			 rst=client.indexDownload(url);
			 transport.close();
		} catch (TException e) {
			e.printStackTrace();
		}
		// A TException yields "" rather than null, here and in the calls below.
		return rst;
	}
	public static String getParseRule(String url){
		String rst="";
		try {
			 TTransport transport;
			 transport = new TSocket(server,port);
			 TProtocol protocol = new TBinaryProtocol(transport);
			 ReadHelper.Client client=new ReadHelper.Client(protocol);
			 transport.open();
			 rst=client.getParseRule(url);
			 transport.close();
		} catch (TException e) {
			e.printStackTrace();
		}
		return rst;
	}
	public static String makeBook(String url){
		String rst="";
		try {
			 TTransport transport;
			 transport = new TSocket(server,port);
			 TProtocol protocol = new TBinaryProtocol(transport);
			 ReadHelper.Client client=new ReadHelper.Client(protocol);
			 transport.open();
			 rst=client.makeBook(url);
			 transport.close();
		} catch (TException e) {
			e.printStackTrace();
		}
		return rst;
	}
}
