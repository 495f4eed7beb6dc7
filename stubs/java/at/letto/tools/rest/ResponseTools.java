// Stand-in for the shared tools' ResponseTools: calls a service function and wraps its result
// as ResponseEntity<DtoAndMsg<R>>; a MsgException becomes an error DtoAndMsg carrying its key.
package at.letto.tools.rest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

import java.util.function.Supplier;

public class ResponseTools {

    private static final Logger logger = LoggerFactory.getLogger(ResponseTools.class);

    /** a service function: the service object first, then the arguments */
    public interface F0<S, R> { R apply(S s); }
    public interface F1<S, A, R> { R apply(S s, A a); }
    public interface F2<S, A, B, R> { R apply(S s, A a, B b); }
    public interface F3<S, A, B, C, R> { R apply(S s, A a, B b, C c); }
    public interface F4<S, A, B, C, D, R> { R apply(S s, A a, B b, C c, D d); }
    public interface F5<S, A, B, C, D, E, R> { R apply(S s, A a, B b, C c, D d, E e); }

    public static <S, R> ResponseEntity<DtoAndMsg<R>> getResponse(F0<S, R> f, S s) {
        return call("", () -> f.apply(s), false);
    }

    public static <S, A, R> ResponseEntity<DtoAndMsg<R>> getResponse(F1<S, A, R> f, S s, A a) {
        return call("", () -> f.apply(s, a), false);
    }

    public static <S, A, B, R> ResponseEntity<DtoAndMsg<R>> getResponse(F2<S, A, B, R> f, S s, A a, B b) {
        return call("", () -> f.apply(s, a, b), false);
    }

    public static <S, A, B, C, R> ResponseEntity<DtoAndMsg<R>> getResponse(F3<S, A, B, C, R> f, S s, A a, B b, C c) {
        return call("", () -> f.apply(s, a, b, c), false);
    }

    /**
     * Runs the call and wraps its result (HTTP 200). A MsgException becomes an error DtoAndMsg
     * with its key; with allErrors every other exception does too, else it is passed on.
     */
    static <R> ResponseEntity<DtoAndMsg<R>> call(String source, Supplier<R> call, boolean allErrors) {
        return pass(source, () -> new DtoAndMsg<>(call.get(), "", MsgType.OK), allErrors);
    }

    /** Like call, for a function that already returns a DtoAndMsg: it is passed on as it is. */
    static <R> ResponseEntity<DtoAndMsg<R>> pass(String source, Supplier<DtoAndMsg<R>> call, boolean allErrors) {
        try {
            return ResponseEntity.ok(call.get());
        } catch (MsgException e) {
            return error(source, e.getMessage());
        } catch (RuntimeException e) {
            if (!allErrors) throw e;
            return error(source, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static <R> ResponseEntity<DtoAndMsg<R>> error(String source, String msg) {
        logger.info("{} error: {}", source, msg);
        return ResponseEntity.ok(new DtoAndMsg<>(null, msg, MsgType.ERROR));
    }
}
