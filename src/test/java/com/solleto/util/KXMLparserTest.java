package com.solleto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.solleto.AppTestCase;
import com.solleto.parse.ParseRule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class KXMLparserTest extends AppTestCase {

	@Test
	public void ruleFileReadsIntoTheTreeParseRuleLoads() throws Exception {
		byte[] rules = Files.readAllBytes(new File("src/test/resources/rules/127.0.0.1.xml").toPath());
		XML root = KXMLparser.parser(rules);
		assertEquals("ParseRule", root.getName());
		assertEquals(3, root.getChildrenLength());

		ParseRule rule = new ParseRule();
		rule.loadXml(new String(rules, "UTF-8"));
		assertEquals("h1[class='bookname']", rule.getRule("BookName").getRule());
		assertEquals(1, rule.getRule("ChapterUrl").getType());
		assertEquals("ChapterPage", rule.getFlowName("http://127.0.0.1:8080/book/1/2.html"));
		assertEquals("ListPage", rule.getFlowName("http://127.0.0.1:8080/book/1/list2.html"));
		assertNotNull(rule.getFlow("BookPage"));
	}

	@Test
	public void treeWrittenOutReadsBackUnchanged() throws Exception {
		String index = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Book>\r\n<BookName><![CDATA[书 <1> & \"2\"]]></BookName>\r\n"
				+ "<Chapter><ChapterId><![CDATA[7]]></ChapterId><Path>a.png,b.png</Path></Chapter>\r\n</Book>";
		XML book = KXMLparser.parser(index.getBytes("UTF-8"));
		assertEquals("书 <1> & \"2\"", book.find1stByName("BookName").getText());
		assertEquals(1, book.findByName("Chapter").size());
		book.find1stByName("Path").setText("x/a.png");

		XML again = KXMLparser.parser(KXMLparser.outPutXML(book));
		assertSameTree(book, again);
		assertEquals("x/a.png", again.find1stByName("Path").getText());
	}

	@Test
	public void brokenXmlGivesNull() {
		assertNull(KXMLparser.parser("<a><b></a>".getBytes()));
	}

	private static void assertSameTree(XML expected, XML actual) {
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getChildrenLength(), actual.getChildrenLength());
		if (expected.getChildrenLength() == 0)
			assertEquals(expected.getText(), actual.getText());
		for (int i = 0; i < expected.getChildrenLength(); i++)
			assertSameTree(expected.getChild(i), actual.getChild(i));
	}
}
