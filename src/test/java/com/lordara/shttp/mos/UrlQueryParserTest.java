package com.lordara.shttp.mos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UrlQueryParserTest {

    @Test
    public void parsesQueryInCharset() {
        // The query is percent-encoded EUC-KR bytes, so the charset argument decides how the
        // escapes decode.
        UrlQueryParser p = new UrlQueryParser("name=%C8%AB%B1%E6%B5%BF&a=1&a=x+y&flag", "EUC-KR");
        assertEquals("홍길동", p.getValue("name"));
        assertArrayEquals(new String[] {"1", "x y"}, p.getValues("a"));
        // A repeated name returns its first value from getValue; "x+y" decodes with '+' as a
        // space.
        assertEquals("1", p.getValue("a"));
        // "flag" has no '=' and no value, so the given default is returned.
        assertEquals("none", p.getValue("flag", "none"));
        assertNull(p.getValues("missing"));

        // no charset given: UTF-8
        assertEquals("홍길동", new UrlQueryParser("name=%ED%99%8D%EA%B8%B8%EB%8F%99", null).getValue("name"));
    }
}
