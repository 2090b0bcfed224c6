// @requires lib/greeting.js
console.log(greeting("Ant"));
