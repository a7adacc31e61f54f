/* Evaluated in the workspace page before an update: the page's local work, every localStorage
   entry of the origin, as the JSON text of one object. */
JSON.stringify(Object.fromEntries(Object.keys(window.localStorage).map(key => [key, window.localStorage.getItem(key)])))
