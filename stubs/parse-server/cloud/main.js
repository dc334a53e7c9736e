// Cloud code of the local Parse Server standing in for the app's backend: loads every other *.js here.
const fs = require('fs');
const path = require('path');

for (const file of fs.readdirSync(__dirname).sort()) {
  if (file.endsWith('.js') && file !== 'main.js') {
    require(path.join(__dirname, file));
  }
}
