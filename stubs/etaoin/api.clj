;; Stand-in for the etaoin library's etaoin.api (no registry here serves etaoin): only the
;; functions that cyletix.core calls, done through Selenium's ChromeDriver on Debian's
;; /usr/bin/chromedriver. A driver is a ChromeDriver; a query is a map of :id, :class or :tag.
(ns etaoin.api
  (:require [clojure.string :as str]
            [slingshot.slingshot :refer [throw+]])
  (:import (org.openqa.selenium By WebElement)
           (org.openqa.selenium.chrome ChromeDriver ChromeOptions)
           (org.openqa.selenium.interactions Actions)))

(defn chrome
  "Starts Chromium with the switches in CHROMIUM_FLAGS (split on spaces)."
  []
  (when-not (System/getProperty "webdriver.chrome.driver")
    (System/setProperty "webdriver.chrome.driver" "/usr/bin/chromedriver"))
  (let [flags (remove str/blank? (str/split (or (System/getenv "CHROMIUM_FLAGS") "") #" "))]
    (ChromeDriver. (doto (ChromeOptions.)
                     (.setBinary "/usr/bin/chromium")
                     (.addArguments ^java.util.List (vec flags))))))

(defn- by [{:keys [id class tag]}]
  (cond id (By/id id)
        class (By/className class)
        :else (By/tagName (name tag))))

(defn- el ^WebElement [^ChromeDriver driver q]
  (.findElement driver (by q)))

(defn go [^ChromeDriver driver url]
  (.get driver url))

(defn wait-visible
  "Waits until an element that q finds is displayed, polling every 0.33 s for 7 s; then
  throws+ a map of :type :etaoin/timeout."
  [^ChromeDriver driver q]
  (let [timeout 7
        until (+ (System/currentTimeMillis) (* 1000 timeout))]
    (loop []
      (when-not (some #(.isDisplayed ^WebElement %) (.findElements driver (by q)))
        (when (> (System/currentTimeMillis) until)
          (throw+ {:type :etaoin/timeout :message "Wait until element is visible" :q q :timeout timeout}))
        (Thread/sleep 330)
        (recur)))))

(defn click [driver q]
  (.click (el driver q)))

(defn double-click [driver q]
  (.perform (.doubleClick (Actions. driver) (el driver q))))

(defn js-execute [^ChromeDriver driver script]
  (.executeScript driver ^String script (object-array 0)))
