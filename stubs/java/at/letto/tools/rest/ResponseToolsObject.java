// Stand-in for the shared tools' ResponseToolsObject: the ResponseTools calls for one controller.
// getXxx lets exceptions other than MsgException pass on; the Err forms turn every exception into
// an error DtoAndMsg. getRespData/getRespErrData pass on the DtoAndMsg that a REST client returned.
// The forms with a LettoToken parameter fit callers whose explicit type arguments leave the token out.
package at.letto.tools.rest;

import at.letto.security.LettoToken;
import at.letto.tools.rest.ResponseTools.F0;
import at.letto.tools.rest.ResponseTools.F1;
import at.letto.tools.rest.ResponseTools.F2;
import at.letto.tools.rest.ResponseTools.F3;
import at.letto.tools.rest.ResponseTools.F4;
import at.letto.tools.rest.ResponseTools.F5;
import org.springframework.http.ResponseEntity;

public class ResponseToolsObject {

    private final String source;

    public ResponseToolsObject(String serviceName, String controllerName) {
        this.source = serviceName + "/" + controllerName;
    }

    public <S, R> ResponseEntity<DtoAndMsg<R>> getResponse(F0<S, R> f, S s) {
        return ResponseTools.call(source, () -> f.apply(s), false);
    }

    public <S, A, R> ResponseEntity<DtoAndMsg<R>> getResponse(F1<S, A, R> f, S s, A a) {
        return ResponseTools.call(source, () -> f.apply(s, a), false);
    }

    public <S, A, B, R> ResponseEntity<DtoAndMsg<R>> getResponse(F2<S, A, B, R> f, S s, A a, B b) {
        return ResponseTools.call(source, () -> f.apply(s, a, b), false);
    }

    public <S, A, B, C, D, R> ResponseEntity<DtoAndMsg<R>> getResponse(F4<S, A, B, C, D, R> f, S s, A a, B b, C c, D d) {
        return ResponseTools.call(source, () -> f.apply(s, a, b, c, d), false);
    }

    public <S, A, B, C, D, E, R> ResponseEntity<DtoAndMsg<R>> getResponse(F5<S, A, B, C, D, E, R> f, S s, A a, B b, C c, D d, E e) {
        return ResponseTools.call(source, () -> f.apply(s, a, b, c, d, e), false);
    }

    public <S, A, R> ResponseEntity<DtoAndMsg<R>> getResponse(F2<S, A, LettoToken, R> f, S s, A a, LettoToken token) {
        return ResponseTools.call(source, () -> f.apply(s, a, token), false);
    }

    public <S, A, B, R> ResponseEntity<DtoAndMsg<R>> getResponse(F3<S, A, B, LettoToken, R> f, S s, A a, B b, LettoToken token) {
        return ResponseTools.call(source, () -> f.apply(s, a, b, token), false);
    }

    public <S, A, R> ResponseEntity<DtoAndMsg<R>> getResponse(F2<S, LettoToken, A, R> f, S s, LettoToken token, A a) {
        return ResponseTools.call(source, () -> f.apply(s, token, a), false);
    }

    public <S, A, B, R> ResponseEntity<DtoAndMsg<R>> getErrResponse(F2<S, A, B, R> f, S s, A a, B b) {
        return ResponseTools.call(source, () -> f.apply(s, a, b), true);
    }

    public <S, R> ResponseEntity<DtoAndMsg<R>> getErrResponse(F1<S, LettoToken, R> f, S s, LettoToken token) {
        return ResponseTools.call(source, () -> f.apply(s, token), true);
    }

    public <S, A, R> ResponseEntity<DtoAndMsg<R>> getErrResponse(F2<S, A, LettoToken, R> f, S s, A a, LettoToken token) {
        return ResponseTools.call(source, () -> f.apply(s, a, token), true);
    }

    public <S, A, B, R> ResponseEntity<DtoAndMsg<R>> getErrResponse(F3<S, A, B, LettoToken, R> f, S s, A a, B b, LettoToken token) {
        return ResponseTools.call(source, () -> f.apply(s, a, b, token), true);
    }

    public <S, A, B, C, R> ResponseEntity<DtoAndMsg<R>> getErrResponse(F4<S, A, B, C, LettoToken, R> f, S s, A a, B b, C c, LettoToken token) {
        return ResponseTools.call(source, () -> f.apply(s, a, b, c, token), true);
    }

    public <S, A, R> ResponseEntity<DtoAndMsg<R>> getRespData(F1<S, A, DtoAndMsg<R>> f, S s, A a) {
        return ResponseTools.pass(source, () -> f.apply(s, a), false);
    }

    public <S, A, B, R> ResponseEntity<DtoAndMsg<R>> getRespData(F2<S, A, B, DtoAndMsg<R>> f, S s, A a, B b) {
        return ResponseTools.pass(source, () -> f.apply(s, a, b), false);
    }

    public <S, A, R> ResponseEntity<DtoAndMsg<R>> getRespErrData(F1<S, A, DtoAndMsg<R>> f, S s, A a) {
        return ResponseTools.pass(source, () -> f.apply(s, a), true);
    }
}
