/*
 * Reads the "insight.test" script, parses it with an Earley parser built from the
 * "insight.grammar" rules, and walks the parse tree to check code completion. An assertion node
 * pairs a SQL fragment holding a cursor marker with prompt names. The fragment goes to a new
 * SqlCompleter at the marker offset, and its suggestions are checked against names that must be
 * present, or absent when written after "-". Output nodes only print suggestions, and comment
 * nodes print their text. The static fields must initialize in declaration order: rules before
 * earley, and earley before the symbol indexes looked up from it.
 */
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.util.Service;

/**
 * Testing code-completion (code-insight).
 */
public class CompleterTest {

    /**
     * Shared by atest and assertion and bumped for each assertion and output node, so tests are
     * numbered in tree order.
     */
    private static int testNo = 0;
    /**
     * Numbers of failed assertions, kept sorted by the TreeSet for the final report.
     */
    private static Set<Integer> failed_tests = new TreeSet<>();
    private static SqlCompleter insight;
    static Set<RuleTuple> rules = insightRules();
    static Earley earley = new Earley(rules) {
        @Override
        protected boolean isIdentifier(int start, List<LexerToken> tokens, int parent,
                                       Integer identifier_parent) {
            // A token counts as an identifier only when the parent symbol is identifier and the
            // token is a plain identifier or a double-quoted string.
            LexerToken tok = tokens.get(start);
            return (parent == identifier && tok.type == Token.IDENTIFIER || parent == identifier
                    && tok.type == Token.DQUOTED_STRING);
        }
    };
    /**
     * Grammar symbol indexes looked up by name; names containing a space appear in the grammar in
     * double quotes, so the quotes are part of the key.
     */
    private static int
        output = earley.symbolIndexes.get("output"),
        assertion = earley.symbolIndexes.get("assertion"),
        query = earley.symbolIndexes.get("query"),
        comment = earley.symbolIndexes.get("comment"),
        marker = earley.symbolIndexes.get("marker"),
        prompt = earley.symbolIndexes.get("prompt"),
        dotted_name = earley.symbolIndexes.get("dotted_name"),
        sql_prefix = earley.symbolIndexes.get("\"sql prefix\""),
        sql_postfix = earley.symbolIndexes.get("\"sql postfix\"");

    public static void main(String[] args) throws Exception {
        String code = Service.readFile(CompleterTest.class, "insight.test");
        List<LexerToken> tokens = LexerToken.parse(code, "#");
        Matrix matrix = new Matrix(earley);
        Visual visual = null;
        // The visual chart is built only for short inputs (fewer than 100 tokens) and is drawn
        // only when a syntax error is found.
        if (tokens.size() < 100)
            visual = new Visual(tokens, earley);
        earley.parse(tokens, matrix);
        SyntaxError e = SyntaxError.checkSyntax(code, new String[]{"atest"}, tokens, earley, matrix);
        // A syntax error prints the location and expected symbols, then aborts before any test
        // runs.
        if (e != null) {
            if (visual != null)
                visual.draw(matrix);
            System.out.println("Syntax Error");
            System.out.println("at line#" + e.line);
            System.out.println(e.code);
            System.out.println(e.marker);
            System.out.println("Expected:  ");
            for (String s : e.getSuggestions())
                System.out.print(s + ',');
            throw new Exception(">>>> syntactically invalid code fragment <<<<");
        }
        ParseNode tree = earley.forest(tokens, matrix);
        // The timing covers only the tree walk, not grammar loading or parsing.
        long startTime = System.currentTimeMillis();
        atest(tree, tokens, code);
        long endTime = System.currentTimeMillis();
        System.out.println("Total test time = " + (endTime - startTime));
        if (failed_tests.size() == 0)
            System.out.println("*** ALL " + testNo + " TESTS are OK *** ---> ");
        else
            System.out.println("*** TEST FAILED! *** ---> " + failed_tests.toString());
    }

    private static Set<RuleTuple> insightRules() {

        try {
            String grammar = Service.readFile(CompleterTest.class, "insight.grammar");
            List<LexerToken> tokens = LexerToken.parse(grammar);
            ParseNode root = Grammar.parseGrammarFile(tokens, grammar);
            Set<RuleTuple> rules = new TreeSet<>();
            Grammar.grammar(root, tokens, rules);
            return rules;
        } catch (Exception e) {
            // Any failure while reading or parsing the grammar surfaces as an AssertionError
            // during static initialization, so the class cannot load.
            throw new AssertionError("VT: failed to init grammar for insight test");
        }
    }

    private static void atest(ParseNode node, List<LexerToken> tokens, String code) throws Exception {
        // Recursion stops at assertion, output and comment nodes; any other node is searched
        // through its children.
        if (node.contains(assertion)) {
            System.out.print("TEST#" + testNo + " -> ");
            // The current number is passed, then incremented for the next test.
            if (assertion(node, tokens, code, testNo++))
                System.out.println("OK \n");
            else
                System.out.println("*** Failed ***\n");
        } else if (node.contains(output)) {
            // only the first child holds the query
            for (ParseNode sub : node.children()) {
                System.out.println("TEST#" + testNo++ + " ->\n" + query(sub, tokens, code));
                return;
            }
        } else if (node.contains(comment))
            comment(node, tokens, code);
        else
            for (ParseNode sub : node.children())
                atest(sub, tokens, code);
    }

    private static boolean assertion(ParseNode node, List<LexerToken> tokens, String code, int testNo) {
        List<String> output = null;
        Map<String, Boolean> pr_match = null;
        // Collects the completer output from the query child and the expected names from the
        // prompt child.
        for (ParseNode sub : node.children()) {
            if (sub.contains(query))
                output = query(sub, tokens, code);
            else if(sub.contains(prompt))
                pr_match = prompt(sub, tokens, code);

        }
        for (String pr : pr_match.keySet()) {
            boolean expected = pr_match.get(pr);
            String prompt = pr;
            // A double-quoted name is compared case-sensitively without its quotes; any other name
            // is lowercased, so prompt Emp matches suggestion EMP, but quoted "Emp" matches only a
            // quoted "Emp".
            if(prompt.charAt(0) != '"')
                prompt = prompt.toLowerCase();
            else
                prompt = prompt.substring(1, prompt.length() - 1);
            boolean matched = false;
            for(String out : output){
                if(out.charAt(0) != '"')
                    out = out.toLowerCase();
                else
                    out = out.substring(1, out.length() - 1);
                if(prompt.equals(out)){
                    matched = true;
                    break;
                }
            }
            // The test fails on the first name whose presence differs from what was expected, and
            // its number is recorded.
            if (!matched && expected || matched && !expected) {
                System.out.println((expected ? "no" : "unexpected") + " match for " + pr);
                failed_tests.add(testNo);
                return false;
            }
        }
        return true;
    }

    private static Map<String, Boolean> prompt(ParseNode root, List<LexerToken> tokens, String code) {
        Map<String, Boolean> matches = new HashMap<>();
        // A prompt that is a single dotted name is one expected match.
        if (root.contains(dotted_name)) {
            matches.put(root.content(tokens), true);
            return matches;
        }
        // a name preceded by "-" must not appear among the suggestions
        String prev = null;
        for (ParseNode node : root.children()) {
            if (!node.contains(prompt) || node.contains(dotted_name)) {
                String prm = node.content(tokens);
                // For children a, -, b the result is {a=true, b=false}; the "-" itself is never
                // stored, and a repeated name keeps its last flag.
                if("-".equals(prev)){
                    matches.put(prm, false);
                }
                else if(!"-".equals(prm))
                    matches.put(prm, true);
                prev = prm;
            } else
                matches.putAll(prompt(node, tokens, code));
        }
        return matches;
    }

    private static List<String> query(ParseNode node, List<LexerToken> tokens, String code) {
        // Stays -1 when the fragment has no marker.
        int cursor = -1;
        for (ParseNode sub : node.children())
            if (sub.contains(marker))
                cursor = tokens.get(sub.from).begin - tokens.get(node.from).begin;

        String sql = sql_fragment(node, tokens, code);
        // Removes the marker characters; text before the marker keeps its offsets, so the cursor
        // still points where the marker stood.
        sql = sql.replace(">!<","!").replace("!", "");
        return output(sql, cursor);
    }

    private static List<String> output(String sql, int cursor) {
        // A fresh completer is created for each query and fills a raw list; each candidate is
        // turned into text with toString.
        SqlCompleter completer = new SqlCompleter(null);
        ArrayList candidates = new ArrayList();
        completer.complete(sql, cursor, candidates);
        List<String> suggestions = new LinkedList<>();
        for(Object o: candidates)
            suggestions.add(o.toString());
       return suggestions;
    }

    private static String sql_fragment(ParseNode stmt, List<LexerToken> tokens, String code) {
        // The fragment spans from the first token's start to the end of the last token, since to
        // is exclusive.
        int begin = tokens.get(stmt.from).begin;
        int end = tokens.get(stmt.to - 1).end;
        return code.substring(begin, end);
    }


    private static ParseNode comment(ParseNode root, List<LexerToken> tokens, String code) throws Exception {
        // Prints the comment text without its first two tokens and without the last character of
        // the final token; nothing is returned.
        System.out.println(code.substring(tokens.get(root.from + 2).begin, tokens.get(root.to - 1).end - 1));
        return null;
    }
}
