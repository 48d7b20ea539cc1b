/*
 * Checks slingshot's try+ and throw+ by building Clojure source strings, evaluating them with
 * load-string, and comparing the printed result. Every call re-enters one test namespace that
 * refers the slingshot macros and functions, so the forms can use them unqualified.
 */
package slingshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import clojure.lang.IFn;
import clojure.lang.RT;
import org.junit.Test;

/** try+, throw+ and the throw context, as slingshot.slingshot__init binds them. */
public class SlingshotTest{
    static String eval(String forms){
        String ns = "(ns slingshot-test (:require [slingshot.slingshot :refer [try+ throw+ get-throw-context get-thrown-object]]))";
        // load-string returns only the last form's value, and pr-str makes that value a string
        // that can be compared with the expected literals.
        return (String) ((IFn) RT.var("clojure.core", "load-string").deref()).invoke(ns + "(pr-str " + forms + ")");
    }

    @Test
    public void tryPlusCatchesBySelectorRunsElseAndFinallyAndThrowsOnTheRest(){
        // Evaluating the ns form on its own loads slingshot.slingshot, so the var checked below is
        // bound.
        eval("nil");
        assertSame(slingshot$try_PLUS_.class, RT.var("slingshot.slingshot", "try+").getRawRoot().getClass());
        // The map matches the key-value selector, and the exception matches by class. "s" passes
        // string?, and 11 satisfies the % form. 5 matches nothing, so it escapes try+, and
        // get-thrown-object recovers 5.
        assertEquals("[[:key-values 1 true] [:class \"x\"] [:predicate \"s\"] [:selector 11] 5]", eval(
                "(let [f (fn [x] (try+ (if (instance? Throwable x) (throw x) (throw+ x))"
                + " (catch [:type :bad] {:keys [n]} [:key-values n (= x (:object &throw-context))])"
                + " (catch IllegalStateException e [:class (.getMessage e)])"
                + " (catch string? s [:predicate s])"
                + " (catch (and (number? %) (> % 10)) n [:selector n])))]"
                + " [(f {:type :bad :n 1}) (f (IllegalStateException. \"x\")) (f \"s\") (f 11)"
                + " (try (f 5) (catch Exception e (get-thrown-object e)))])"));
        // Without a throw, the order is body, else, finally. When a catch handles the throw, else
        // is skipped and finally still runs.
        assertEquals("[:body :else :finally :caught :finally]", eval(
                "(let [log (atom [])]"
                + " (try+ (swap! log conj :body) (else (swap! log conj :else)) (finally (swap! log conj :finally)))"
                + " (try+ (throw+ 1) (catch number? _ (swap! log conj :caught))"
                + " (else (swap! log conj :else)) (finally (swap! log conj :finally)))"
                + " @log)"));
    }

    @Test
    public void throwPlusMessagesAndRethrow(){
        // A bare throw+ inside catch rethrows, so the outer catch receives the very throwable that
        // was saved from &throw-context.
        assertEquals("[\"throw+: {:a 1}\" \"a is 1\" true]", eval(
                "(let [message (fn [f] (try (f) (catch Exception e (.getMessage e))))"
                + " caught (atom nil)"
                + " rethrown (try (try+ (throw+ :x) (catch keyword? _ (reset! caught (:throwable &throw-context)) (throw+)))"
                + " (catch Exception e e))]"
                + " [(message #(throw+ {:a 1})) (message (fn [] (throw+ {:a 1} \"a is %s\" (:a %)))) (identical? @caught rethrown)])"));
    }

    @Test
    public void throwContextIsFoundUnderACauseChain(){
        // The context is found from an outer exception even when the slingshot throwable sits two
        // causes deep. ex-info data likewise becomes the object, and a plain exception is its own
        // thrown object.
        assertEquals("[{:k 1} true {:d 2} true]", eval(
                "(let [outer (RuntimeException. (java.util.concurrent.ExecutionException. (try (throw+ {:k 1}) (catch Exception e e))))"
                + " context (get-throw-context outer)"
                + " plain (Exception. \"plain\")]"
                + " [(:object context) (identical? outer (:throwable context))"
                + " (:object (get-throw-context (RuntimeException. (ex-info \"m\" {:d 2}))))"
                + " (identical? plain (get-thrown-object plain))])"));
    }
}
