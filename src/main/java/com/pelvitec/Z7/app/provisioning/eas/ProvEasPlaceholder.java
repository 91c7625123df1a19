/*
 * Empty package-private class with no members or behaviour.
 */
package com.pelvitec.Z7.app.provisioning.eas;

class ProvEasPlaceholder {

}
