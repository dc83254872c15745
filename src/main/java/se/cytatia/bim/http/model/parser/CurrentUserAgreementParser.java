package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class CurrentUserAgreementParser extends BimParser {

    private Integer mAgreementVersion;

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        // One record: the version of the current user agreement.
        mAgreementVersion = parseInt();
        return null;
    }

    @Override
    public Object getData() {
        return mAgreementVersion;
    }
}
