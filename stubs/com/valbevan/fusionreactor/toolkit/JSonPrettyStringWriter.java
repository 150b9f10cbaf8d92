// Replaces a toolkit class: JSonPrettyStringWriter, a StringWriter that gives back its JSON text indented.
package com.valbevan.fusionreactor.toolkit;

import java.io.StringWriter;

/**
 * Collects JSON text like any StringWriter; toString() returns it re-indented, two spaces per
 * level, one member or element per line. Text inside string literals is left untouched.
 */
public class JSonPrettyStringWriter extends StringWriter {

  private static final String INDENT = "  ";

  @Override
  public String toString() {
    String json = getBuffer().toString();
    StringBuilder out = new StringBuilder(json.length() * 2);
    int depth = 0;
    boolean inString = false;
    boolean escaped = false;

    for (int i = 0; i < json.length(); i++) {
      char c = json.charAt(i);

      if (inString) {
        out.append(c);
        if (escaped) {
          escaped = false;
        } else if (c == '\\') {
          escaped = true;
        } else if (c == '"') {
          inString = false;
        }
        continue;
      }

      switch (c) {
        case '"':
          inString = true;
          out.append(c);
          break;
        case '{':
        case '[':
          out.append(c);
          int next = nextNonSpace(json, i + 1);
          if (next < json.length() && (json.charAt(next) == '}' || json.charAt(next) == ']')) {
            // Empty object or array stays on one line.
            out.append(json.charAt(next));
            i = next;
          } else {
            depth++;
            newLine(out, depth);
          }
          break;
        case '}':
        case ']':
          depth = Math.max(0, depth - 1);
          newLine(out, depth);
          out.append(c);
          break;
        case ',':
          out.append(c);
          newLine(out, depth);
          break;
        case ':':
          out.append(": ");
          break;
        default:
          if (!Character.isWhitespace(c)) {
            out.append(c);
          }
      }
    }
    return out.toString();
  }

  private static int nextNonSpace(String s, int from) {
    while (from < s.length() && Character.isWhitespace(s.charAt(from))) {
      from++;
    }
    return from;
  }

  private static void newLine(StringBuilder out, int depth) {
    out.append('\n');
    for (int i = 0; i < depth; i++) {
      out.append(INDENT);
    }
  }
}
