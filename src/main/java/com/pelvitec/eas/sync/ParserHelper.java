package com.pelvitec.eas.sync;

/* package */class ParserHelper {
    
}
