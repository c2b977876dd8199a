package jp.mitenia.sql;

/**
 * SQLのコネクションを受け取って動くアプリケーションの印。
 */
public interface ISQLApplication {
}
