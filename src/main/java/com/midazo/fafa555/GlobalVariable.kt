/*
 * Fixed values used by the sign-up flow. RegisterActivity2Test shows gweb_id and fromWhere as the
 * first and fifth '**'-separated parts of the string that pubKey encrypts.
 */
package com.midazo.fafa555

class GlobalVariable {
    val gweb_id = "1"
    val fromWhere = "android"
    // Base64 X.509 RSA-2048 public key that encrypts the session string
    val pubKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxXAV3k3wlRrZJY1I/iAXsvDTOArsFN1Nb+daViKIaNrDFQiy0vQOE2ewtliw4Zk6Yl3u1u0gGR11n5akZhRNYGY+Y40/McdkMogZIA4eXA4rxIsfwOF0J2nA34BZB+2wyVPB2slAzf0zbeKVFYnkAZ3SqWmFq1EnwLMRvsohbWKFZ5YF5IlGD34zoMBi5O8ZpNCapni9hxuAvwNyNxSyIZx2wKVTtsIkxvzB29cr/Uo62v9XwknpnVocZX1a/rnM64SMQcxu9hDe6GuFFpWUKPdsShMgGYyMOLRbwH7Wx/pWlOSg9ibq08R5RQfR/MzqXe7HcvnKZ0neh7A+dK9uUwIDAQAB"
}
