// Stands in for the backend's mail service: keeps each mail as a JSON file in options.dir.
const fs = require('fs');
const path = require('path');

module.exports = function MailAdapter(options) {
  let count = 0;
  return {
    sendMail(mail) {
      fs.mkdirSync(options.dir, { recursive: true });
      const file = path.join(options.dir, `${Date.now()}-${process.pid}-${++count}.json`);
      fs.writeFileSync(file, JSON.stringify({ to: mail.to, subject: mail.subject, text: mail.text }, null, 1));
      return Promise.resolve();
    },
  };
};
