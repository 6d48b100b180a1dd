/*
 * Reads console bytes up to the first '\n', keeps the words found between spaces and carriage
 * returns, and prints them last word first, joined by single spaces, as raw bytes.
 */
package example;

import java.io.IOException;
import java.util.Vector;

/**
 * A device program: asks for a line on the console, keeps its words in a Vector and writes them
 * back, last word first.
 */
public class Words {

  public static void main(String[] args) throws IOException {
    print("Type some words: ");
    Vector words = new Vector();
    StringBuilder word = new StringBuilder();
    for (char c = System.in.read(); c != '\n'; c = System.in.read()) {
      // Runs of spaces give no empty words, because a separator only stores a non-empty word: "one
      // two  three" followed by \r and \n yields one, two and three, printed as "three two one".
      if (c != ' ' && c != '\r') word.append(c);
      else if (word.length() > 0) {words.add(word.toString()); word.setLength(0);}
    }
    if (word.length() > 0) words.add(word.toString());

    StringBuilder back = new StringBuilder();
    for (int i = words.size() - 1; i >= 0; i--) back.append(words.get(i)).append(i > 0 ? " " : "");
    print(back.append('\n').toString());
  }

  private static void print(String text) throws IOException {
    byte[] bytes = text.getBytes();
    System.out.write(bytes, 0, bytes.length);
  }
}
