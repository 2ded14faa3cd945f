/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A part of the chart: named values written as a JSON object, in the order they were set; null values are left out.
 */
public abstract class JsonObject {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	protected void set(String name, Object value) {
		values.put(name, value);
	}

	protected Object get(String name) {
		return values.get(name);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(this, sb);
		return sb.toString();
	}

	private static void write(Object v, StringBuilder sb) {
		if (v instanceof JsonObject) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((JsonObject) v).values.entrySet()) {
				if (e.getValue() == null) continue;
				if (!first) sb.append(',');
				first = false;
				string(e.getKey(), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			for (Iterator<?> it = ((Collection<?>) v).iterator(); it.hasNext();) {
				write(it.next(), sb);
				if (it.hasNext()) sb.append(',');
			}
			sb.append(']');
		} else if (v == null || v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			string(String.valueOf(v), sb);
		}
	}

	private static void string(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}
}
