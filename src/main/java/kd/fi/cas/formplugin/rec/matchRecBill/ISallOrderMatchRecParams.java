package kd.fi.cas.formplugin.rec.matchRecBill;

import kd.fi.cas.param.SallOrderMatchResult;
import kd.fi.cas.param.SallOrderParams;

/**
 * Matching receipt bills with sales orders and contracts: checks, then matches or cancels.
 */
public interface ISallOrderMatchRecParams {

    /**
     * The check run on the same params before match.
     */
    SallOrderMatchResult matchValidate(SallOrderParams sallOrderParams);

    SallOrderMatchResult match(SallOrderParams sallOrderParams);

    /**
     * The cancel pair mirrors the match pair: a check, then the cancel.
     */
    SallOrderMatchResult canceMatchValidate(SallOrderParams cancelMatchParams);

    SallOrderMatchResult canceMatch(SallOrderParams cancelMatchParams);
}
