/*
 * Packs four unrelated two-argument functions into one class: the constructor fixes variant,
 * invoke switches on it, and capture holds whatever that branch reads. Variant 0 forwards to the
 * plugin, 1 and 2 look for the next delimiter from a start index and return an index-and-length
 * result or null, and any other variant counts context elements against those held by the captured
 * object.
 */
package elbevia.flutter;

import W3.g_2;
import W3.h_2;

import android.content.Intent;

import h4.i_2;

import io.elbevia.elbevia.ElbeViaPlugin;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function2;

import q4.q_2;

import s4.V_2;
import s4.W_2;
import s4.e0_2;
import s4.j_2;

import x4.r_2;

/**
 * Two-argument functions chosen by {@code variant}: the plugin's intent
 * callback, the next-delimiter search for char delimiters and for string
 * delimiters, and the context check made when a flow emits.
 */
public final class SequenceFunction implements Function2 {
    /**
     * Chooses the branch in invoke; any value other than 0, 1 or 2 runs the default branch.
     */
    public final int variant;
    /**
     * Its expected type depends on variant: ElbeViaPlugin for 0, a char array for 1, a List of
     * String for 2, and a w4.q_2 whose j field is read for the default; a mismatch fails with
     * ClassCastException in invoke.
     */
    public final Object capture;

    public SequenceFunction(Object capture, int variant) {
        this.variant = variant;
        this.capture = capture;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (variant) {
            case 0: {
                Intent intent = (Intent) first;
                boolean flag = (Boolean) second;
                // The plugin instance is passed explicitly because handleIntent is static.
                return ElbeViaPlugin.handleIntent((ElbeViaPlugin) this.capture, intent, flag);
            }
            case 1: {
                CharSequence text = (CharSequence) first;
                int startIndex = (Integer) second;
                i_2.e(text, "$this$DelimitedRangesSequence");
                int index = q4.i_2.o0(text, (char[]) this.capture, startIndex, false);
                S3.d_2 match;
                // A negative index means no delimiter was found, so null is returned; otherwise
                // the index is paired with 1, the width of one char, parallel to case 2 pairing
                // the index with the matched string's length.
                if (index < 0) {
                    match = null;
                } else {
                    match = new S3.d_2(Integer.valueOf(index), Integer.valueOf(1));
                }
                return match;
            }
            case 2: {
                CharSequence text = (CharSequence) first;
                int startIndex = (Integer) second;
                i_2.e(text, "$this$DelimitedRangesSequence");
                List delimiters = (List) this.capture;
                S3.d_2 result = null;
                S3.d_2 found;
                search: {
                    // One delimiter takes a single lookup for that string; two or more are tried
                    // position by position below, and an empty list also falls into that loop,
                    // where no candidate ever matches, so null comes back.
                    if (delimiters.size() == 1) {
                        int count = delimiters.size();
                        if (count == 0) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        if (count != 1) {
                            throw new IllegalArgumentException("List has more than one element.");
                        }
                        String delimiter = (String) delimiters.get(0);
                        int index = q4.i_2.n0(text, delimiter, startIndex, false, 4);
                        if (index >= 0) {
                            found = new S3.d_2(Integer.valueOf(index), delimiter);
                        } else {
                            found = null;
                        }
                    } else {
                        // Negative starts are raised to 0 so the scan never begins before the
                        // text.
                        if (startIndex < 0) {
                            startIndex = 0;
                        }
                        n4.a_2 indices = new n4.c_2(startIndex, text.length(), 1);
                        int step = indices.k;
                        int last = indices.j;
                        // Strings and other CharSequences use separate region matchers but the
                        // same scan: each position from startIndex to last by step, each delimiter
                        // in list order, first hit wins. For example with ["ab", "a"] both
                        // matching at 3, "ab" is chosen and the result becomes (3, 2).
                        if (text instanceof String) {
                            if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
                                while (true) {
                                    String candidate = null;
                                    Iterator iterator = delimiters.iterator();
                                    while (iterator.hasNext()) {
                                        String delimiter = (String) iterator.next();
                                        if (q_2.d0(0, startIndex, delimiter.length(), delimiter, (String) text, false)) {
                                            candidate = delimiter;
                                            break;
                                        }
                                    }
                                    if (candidate != null) {
                                        found = new S3.d_2(Integer.valueOf(startIndex), candidate);
                                        break search;
                                    }
                                    // Comparing to last before stepping stops the scan on the
                                    // final position without stepping beyond it.
                                    if (startIndex == last) {
                                        break;
                                    }
                                    startIndex += step;
                                }
                                found = null;
                            } else {
                                found = null;
                            }
                        } else if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
                            while (true) {
                                String candidate = null;
                                Iterator iterator = delimiters.iterator();
                                while (iterator.hasNext()) {
                                    String delimiter = (String) iterator.next();
                                    if (q4.i_2.s0(delimiter, 0, text, startIndex, delimiter.length(), false)) {
                                        candidate = delimiter;
                                        break;
                                    }
                                }
                                if (candidate != null) {
                                    found = new S3.d_2(Integer.valueOf(startIndex), candidate);
                                    break search;
                                }
                                if (startIndex == last) {
                                    break;
                                }
                                startIndex += step;
                            }
                            found = null;
                        } else {
                            found = null;
                        }
                    }
                }
                if (found != null) {
                    // Only the match's index is kept; the delimiter string is replaced by its
                    // length.
                    result = new S3.d_2(found.i, Integer.valueOf(((String) found.j).length()));
                }
                return result;
            }
            default: {
                int count = (Integer) first;
                g_2 element = (g_2) second;
                h_2 key = element.getKey();
                g_2 collectElement = ((w4.q_2) this.capture).j.get(key);
                // For the job element the emitting coroutine's job must descend from the
                // collector's job, found by walking parents; any other element must be the very
                // same object the collector holds.
                if (key == V_2.i) {
                    W_2 collectJob = (W_2) collectElement;
                    W_2 emissionParent = (W_2) element;
                    // Walk up past scope coroutines to the job the emission belongs to.
                    while (true) {
                        if (emissionParent == null) {
                            break;
                        }
                        // The walk stops at the collector's job, at null, or at the first job that
                        // is not a scope coroutine; a scope without a handle ends the walk at
                        // null.
                        if (emissionParent == collectJob || !(emissionParent instanceof r_2)) {
                            break;
                        }
                        r_2 scope = (r_2) emissionParent;
                        j_2 handle = (j_2) e0_2.j.get(scope);
                        if (handle != null) {
                            emissionParent = handle.getParent();
                            continue;
                        }
                        emissionParent = null;
                    }
                    if (emissionParent != collectJob) {
                        throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of "
                                + emissionParent + ", expected child of " + collectJob
                                + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                                .toString());
                    }
                    // A match counts only when the collector has a job; both being null also
                    // passes the check but adds nothing.
                    if (collectJob != null) {
                        count++;
                    }
                } else if (element != collectElement) {
                    // A mismatch sets the count to Integer.MIN_VALUE; later increments for a few
                    // more elements still leave it negative and never equal to a real element
                    // count.
                    count = Integer.MIN_VALUE;
                } else {
                    count++;
                }
                return count;
            }
        }
    }
}
