/*
 * Stand-in for the program's backend HTTP server: the list of endpoint groups it serves.
 */
package com.welrinor.standin;

final class Modules {

    private Modules() {
    }

    /** Each group adds its routes here. */
    static void registerAll(StandInServer s) {
        AccountsModule.register(s);
        SyncModule.register(s);
        KnowledgeModule.register(s);
        AppModule.register(s);
        PlansModule.register(s);
        JournalModule.register(s);
        CaseModule.register(s);
        ReviewModule.register(s);
        OrderModule.register(s);
        ReferralModule.register(s);
        AdminModule.register(s);
        ChartModule.register(s);
    }
}
