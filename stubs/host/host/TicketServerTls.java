package host;

/**
 * The TLS identity of the ticket server stand-in: a PKCS12 key store (password "changeit") holding
 * the key and certificate of "mobile.transit.example", signed by the test CA "BIM Test CA" whose
 * certificate (and no key) is the app's pinned trust store src/main/res/raw/keystore.bks.
 * Made with keytool; see TicketServer.startHttps.
 */
final class TicketServerTls {

    static final String PASSWORD = "changeit";

    static final String PKCS12_BASE64 = ""
            + "MIINlAIBAzCCDT4GCSqGSIb3DQEHAaCCDS8Egg0rMIINJzCCBa4GCSqGSIb3DQEHAaCCBZ8EggWbMIIFlzCCBZMGCyqGSIb3"
            + "DQEMCgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFKbI4Cbz3/BCLMIFzRQnC+8ZS3g5AgInEAIB"
            + "IDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQpThX4NWtW8y7a1ujezX69wSCBNDZyOCHmU4LLSzt1vnDOPGWRoYJoy5C"
            + "mnR73kBkv8SPkttfJXc/FPwFwFk1//XSU9iRzckbTEFhaeCetECxLKwhEKDZDPZAPKvDNIPrxc6lur+ZDCoKuycoHVEssXIF"
            + "Grgx/hroMhiTrVWhXpMHTfTJhVTtAKodlARseHhVwEdILOz7RQh0oKf9O608xq7pFKzq/VP4alysDErnq8I7yCN73Qw6MaPd"
            + "YU5bQ2MR+j+auowmLoyJMaYE45XJSixGWDRpfYN5IpCo9XFuHW5wNcuF+gGFbWKwIYjhfM8MWz6AMz5fJya0wByySzj8Tq7P"
            + "0Wc9qr9EVc5ybBSj3o6Gt/JC7K6VqUuVeuY88jSr5JAiyh4jg9IAE+j1kpFuYT435jrUZAwAgOMzCgdlaNUHxU2X7NVyY7WS"
            + "mFwTvAcrrXzl5roL9z3kZLpmUMtoSqQ/1R7hOyaoJSpi9iy5C4GGLWgDFBOQDS9JkGSoJpegMtpdNgGNmJetRwcJVVhYessk"
            + "dt7i8209bmUYyTyJ+WG0OMHeVxa/dTuRKBGD+ckbIiOJwdeZ+5lbo1zdN+sVtQHAEfIYXvIzPPKEK3QFBR2XD3A7vzSxPz/3"
            + "gEOUSa/gDoYzjh6jEamWDdUnjVAQumJYFZVtVgbv8ez77W7KvLWIy5wlIGKIu9oAeXWBAAMdnjqNoEsqK7mNWvqTVaRryH3g"
            + "yQIyMVpnKq+vCQJl54785hgodMhYivVAuvWPABVNzBTr4YyNJtbE3+BfFkPXUw6BKzdozYqdfW3kFQhdxJkuNLh1KL2XBM7a"
            + "MmDnSsVU2vI6kEJBtkO+w5JUjXOIShhGLJYqjQPd2SBMH4WSE6VhgTL1wSAAO/aQiX5+VhDx0wdJCscwcHWjfj+bG1Bj6+Ah"
            + "C4lFMnz6KE0UNg9mvJP+FLwiCizKlW91p5DdtZfjE5rfduw32NPIDWBOb2EfE3GYmEEBdCI35WROuMr98FeGXMlEyUqrV8Hh"
            + "lRODYaNk6yg4PKoYtS+DtlGWuk/QxMPi07c0M9dyRWjN4YwNubmBQZl94SCuJls13IjhuM/MeKWVaDUwYNW0jmfyjZ0bxpRs"
            + "bLS3vQVU58z+tjmkczAiiq/Oqd+wFq73yCeKbg71m52a423fDjPKMvO402K5rZzftPUmeh9ILm6mIQhGSvEBy97v5k/HMGks"
            + "jiSBVK0YLw5ypQu+HUsCnwkNogJZ5j4s0SCgcWkP+XqpqDPvpCsXy8KUpp6n7coFrPJSbJm/kFAzyXKgiHhjkQlULUIBLuza"
            + "gf8pCsmFzozWCjXvylWS6CBJn43rFXIMnroBxQQluw7D70KhVv0BHsMhwQVqLe+ef2pmqwdyQG5xhmugXO5u8STFRzTg05ha"
            + "oCGlGJBLQQGMCn36QiDP3gyzRgB8xVTd1TNMoW0P2W1Ud8VKD33JzwyyCCtYwSFCKh9vrbMJF9bjM0X1n0yXcFqVhHfghd2i"
            + "xcD3k5n6XH1D+AyR6JIxPQNRqdRhlvxPYM0dzsbsZdtX2d/NqZ2rOamv81oZPCObCWS1NIEz67t/C7rA0MvEo/n2qatK5d5V"
            + "lOJVK8HlTRWn2kvs64m//p5HdO8YU+jlBxaXe1qhYDcQnDuFTP0sBFPQARnJFHGJDCv8XE74iqBC9TFAMBsGCSqGSIb3DQEJ"
            + "FDEOHgwAcwBlAHIAdgBlAHIwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzUyOTY1MjQyNDCCB3EGCSqGSIb3DQEHBqCCB2Iw"
            + "ggdeAgEAMIIHVwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRbFLAEyxqx6t1ZJizTp10/LT6r"
            + "fgICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEHFaS1sRh1bBrX4mxbNoGCGAggbgEzaXC11bBUyzdIWbAhVZ"
            + "ZiGMWK1kihvh1DCfg7A5FNTB6ZduSPx+6Y/rvM9NPrclTE8Rk8TLha845NY9Iu3cVy8VpZxORMOnEah20uWz1+5dajdz9Fts"
            + "JbvRgPnhnHWbWXETyK1siI2RnPzv+fGpVcBE2TZ8OttmmA1nyy0oFCDwOCaL2cFVhgfRgI8GHE+2gwsBwpauVZETrO2zQdoB"
            + "LBQG9z0j2Hs3SFZiwsszfuQFBHSy56iIu9v4vZIFTIJs7ui5Sn/ZtN/FALXhgRtcxHzGXapyx1asEAbMS1zC5ZtO4/0SHleX"
            + "BW4yNAL2Qe3RFMNrDKDbyPalizTVnTyRzfe7FKzTrhmvMT1OFUWq3kT09aKbnUhjF2kGBLtuhgMXYCfb0agO/x1NVcVxEPQe"
            + "jrJ1M1kQJiwrS0ZUs2/vm0aZnstS0NUwAgLvJYxouwUI8clWGZW2FWcrcS2n8AgD7PU6MNphJ1q63s5dQbtoiwmC3S2Ii4IV"
            + "HMKWH6TOKGQqNoBGz/NNbWhXXsw6smiZoJy7q1FWvuqM858e3gbM7jSZ85kOQuTEzC30puZ+2xMR10rMGCppNxyZlsuXFiwJ"
            + "r9hzFDq+0/yuC/yodCR/PX8kvOMJjsfDs68ye37r9BzcB9+Fsrrrv0A2oxDWQEGMEoLwOABWAM7S1+qto3ohXcTaUZ2czLBR"
            + "KvlGENZRKBot905GZd1FWLRdjdHAHtHVkDnE5Jqzx1ry0+x7Jal5MkgiLAPxqteFMGqiJ1IVnXmOKSDQg3OZg1Bo7yZhxYOJ"
            + "p9yuS4MBWuhL8oSywkJtW7hu1QEH5nj7QKFDiF2mOP0zE1RIvVzxJMjOVdN8zBDmBe6MujIKJ0YxIhhQYJgj9oBkx4aPkVvl"
            + "lz8bZdQB2V1p27YBbYifxooOPRSzu6QgThMeiYmYK4q4CF/h4CaLbOFvQMHRPTl88CSmpURXv31891nzLCAhYSvAg6skJNvs"
            + "JM0u4vPHal4LYLV+92yR/YnELT35fZeRXYg+qLeacHbS3wqI/G9P2U3UfAMp7H4u5sN+Kw1buQu178r1UkxKHmIs9jfFQvAi"
            + "EEzLemTd5XRMZt8Xu8wMjvFsoZBP97bqTkFiNgn/x6Uddgob42D8VV2LSZMkGd0lLwSZoW9cZ6XpUb99IrupADsgVXnUZmxH"
            + "NzP+ywa++uHq9rn2HjN24V9PgHBLIHjvnQuLFjMcFFg1oxJMTGNZAZls5OPKQt5lnVK24YZIPDBz/L1fCVqtHINCb7v0ZthV"
            + "+gdeUBCRGpxQpwlJmox996dIgh15JhQUQh7gXzC9Cg1BfLCOiiPf4FApfWZvanSoEpuZlY/gIbG6D7Pi/J5XSBD547BOmlXG"
            + "7RvM9RMRxpwAEjvX9NP6YHd9ovqaw17/Z0efLpxe7T4qN9xsVBa+zPg7oh5phoG81ppXFI/X5NmwydGRy+BFOH5WiDLY837O"
            + "3krhpHvNlONp/fB3Oh2XtsAKC8ULTz0C1hmrGrjRwN8eL3wKLSrWb8sQXJNkjL29ak7Y62T0Qy527+0/NVIgxkOw3WJvK/5J"
            + "H3L2OXpgp6O5jmBNos1KUslcEnSXD+mz2lo7KmkMYisdjwnE7ZZ2BhQerR/ZCrK9GFejYTadSXUBoPZRDuUci5WLzjSV6nLK"
            + "2pVIYFUTdNtteHED8Ps2LIW8FuFW7By8vHASIqFT1q6f+PV9PbELFSqjOo3U3Bz5Y6XZh8ps/y0BZ2jeH2Dk5GKCUPsYOWEW"
            + "lqowqfK5DlCv4mdb4PNkMxwCWkeUOf+MOmDKDjb3XiFrHdCKMeIHFNOJMDCHNBpll/AYUYXBoAC61v276oiIKRIDEEmiOlnX"
            + "9JkZgrtu0jW1eSlexHTwaIKb/DwBTklnaoNF9WVQuxrZPAREl5MqxvW6gyNsJ0AEDyJ0fZTCgf4qwxwqXV5moQQCODH0+PO+"
            + "djruvqL50PPuZ2t55z1YRQmqJ0my+lsOF9lJXxYlKiSwPQZWZWoem+GrwjZ5BkZxRc6Wl0B/FGjCGgPmIIvoy163C+W9mf6q"
            + "TphqfLNAFnDrgDP2FtS9C6c7zd8/vQY0/QAOL8GHAGs6LKI0Dcf5bAdsYa0AFA0KSMQ4ZJmg0vjgRcqabPOiOuH2PkvNNNkl"
            + "1VRniP/fgrODtXdhTrq/H8kGR74tuXY+EyC/SqwHx5p+l/kSR3VWaPfbzw5jusN45ZPhiFtRNb3QBnei5QaDmtoRLnOr2RT7"
            + "RJGnTLjVe7FMtkfmCU6eYO/3YuseIf+ugKvSpZxqWgXwd3MKo6J8JAa6IGft631mqGT9fVw1nAUavyxeeFOso3fLhH+cIURm"
            + "2tvNEyzAaEF7I6zoY7n4f24wTTAxMA0GCWCGSAFlAwQCAQUABCCncDHoUFHHXX4R53YZ7rNLVqh37UL8rWU9XWIGi2lRaQQU"
            + "iHbXGdF5EIR4nogI5iPXtyWEVhICAicQ"
            ;

    private TicketServerTls() {
    }
}
