package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.TicketInformation;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.http.SHError;

public class TicketTypeParser extends BimParser {

    private TicketTypesContainer mContainer;

    @Override
    public Object getData() {
        return mContainer;
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        TicketTypesContainer container = new TicketTypesContainer();

        // from, to, customer information, user agreement version, purchase agreement version,
        // return ticket enabled (T/F), buy return ticket by default (T/F), then a count and per
        // ticket type: id, icon id, name, price, vat, short description. Prices are decimals with
        // a point, e.g. "22.50".
        TicketInformation info = new TicketInformation();
        info.setFrom(parseString());
        info.setTo(parseString());
        container.setTicketInfo(info);
        container.setCustomerInformation(parseString());
        container.setUserAgreementVersion(parseInt());
        container.setPurchaseAgreementVersion(parseInt());
        container.setReturnTicketEnabled(parseBoolean());
        container.setBuyReturnTicket(parseBoolean());

        int numberOfTypes = parseInt();
        ArrayList<TicketType> types = new ArrayList<TicketType>();
        for (int i = 0; i < numberOfTypes; i++) {
            TicketType type = new TicketType();
            type.setId(parseInt());
            type.setIconId(parseInt());
            type.setName(parseString());
            type.setPrice(Double.parseDouble(parseString()));
            type.setVat(Double.parseDouble(parseString()));
            type.setShortDescription(parseString());
            types.add(type);
        }
        container.setTicketTypeList(types);

        mContainer = container;
        return null;
    }
}
