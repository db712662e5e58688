/*
 * Holds the current CodexData in one volatile static slot visible across threads.
 */
package selneza.client;

public final class CodexState {
    private static volatile CodexData data;

    private CodexState() {}

    public static CodexData data() { return data; }
    public static void installData(CodexData codexData) { data = codexData; }
}
