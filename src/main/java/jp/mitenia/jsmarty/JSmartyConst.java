/*
 * An empty class: it declares no constants, fields or methods.
 */
package jp.mitenia.jsmarty;

public class JSmartyConst {
}
