;; Stand-in for the etaoin library's etaoin.keys (no registry here serves etaoin).
;; cyletix.core requires it but calls none of its members.
(ns etaoin.keys)
