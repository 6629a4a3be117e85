package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

/** Stand-in for the ColdFusion server's NeoPageContext: the page context of a CFML request. */
public abstract class NeoPageContext extends PageContext {

    public boolean isUnderCFThread() {
        return false;
    }
}
